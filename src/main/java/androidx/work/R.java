// Stands in for the R class that the Android build generates for androidx.work:work-runtime;
// the id is the one pinned in res/values/public.xml.
package androidx.work;

public final class R {
    private R() {}
    public static final class bool {
        private bool() {}
        public static int workmanager_test_configuration = 0x7f020000;
    }
}
