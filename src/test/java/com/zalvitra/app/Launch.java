/*
 * Starts the app the way a launcher does: it resolves the package's launch intent and starts that
 * activity through Robolectric. It also walks the view tree depth-first to collect TextViews that
 * have text. start prints those texts, and the other tests reuse open to reach the first screen
 * and textViews to find views by their text.
 */
package com.zalvitra.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as the launcher does and prints the texts its first screen shows (README's start command). */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Resolves the LAUNCHER activity through the package manager and starts it. */
    static Activity open() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // The component comes from the manifest's LAUNCHER entry, not from a class named here.
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends Activity> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** Every TextView (buttons included) with text, in screen order. */
    static List<TextView> textViews(View v, List<TextView> out) {
        // Buttons extend TextView, so their labels are collected too; views with empty text are
        // skipped.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) textViews(((ViewGroup) v).getChildAt(k), out);
        return out;
    }

    @Test
    public void start() throws Exception {
        Activity a = open();
        for (TextView t : textViews(a.getWindow().getDecorView(), new ArrayList<>())) System.out.println(t.getText());
    }
}
