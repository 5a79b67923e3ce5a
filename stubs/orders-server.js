// Stand-in for the order-keeping app's orders API (GET /api/orders), which can't be had here.
// Serves the users and orders of orders-data.json on home_url's port: node stubs/orders-server.js
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');

const PORT = 8787;   // home_url's port
const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'orders-data.json'), 'utf8'));

// "inDays" in the data is days from today, so the orders stay in the future.
function dateIn(days) {
  const d = new Date();
  d.setDate(d.getDate() + days);
  const two = (n) => String(n).padStart(2, '0');
  return d.getFullYear() + '-' + two(d.getMonth() + 1) + '-' + two(d.getDate());
}

function ordersFor(user) {
  const org = data.orgs.find((g) => g.id === user.org) || {};
  const names = Object.fromEntries(data.users.map((u) => [u.openid, u.name]));
  return data.orders.filter((o) => o.org === user.org).map((o) => ({
    id: o.id, status: o.status, date: o.status === 'unsched' ? '' : dateIn(o.inDays), time: o.time,
    scheduled: o.scheduled, cname: o.cname, type: o.type, address: o.address,
    assignee: names[o.assigneeOpenid] || '', assigneeOpenid: o.assigneeOpenid,
    isHolder: o.assigneeOpenid === user.openid,
    isRawCreator: o.creator === user.openid,
    isBoss: org.owner === user.openid,
  }));
}

http.createServer((req, res) => {
  const send = (code, body) => {
    res.writeHead(code, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(body));
  };
  if (req.method !== 'GET' || req.url.split('?')[0] !== '/api/orders') return send(404, { error: 'not found' });
  const user = data.users.find((u) => u.token === (req.headers.authorization || ''));
  if (!user) return send(401, { error: 'invalid token' });
  send(200, ordersFor(user));
}).listen(PORT, '127.0.0.1', () => console.log('orders stub on http://127.0.0.1:' + PORT));
