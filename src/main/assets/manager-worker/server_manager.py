# Worker part for the server's 3x-UI panel: finding it, logging in, resetting its login and
# removing it. remote.py sets discover (from panel-discovery.py) before this runs.
import http.cookiejar
import json
import os
import shutil
import signal
import sqlite3
import ssl
import subprocess
import time
import urllib.error
import urllib.parse
import urllib.request
from contextlib import closing


def find_panel(request):
    # With auto-detection off the profile's own settings stand in for what discover would find.
    if request.get('panelOverride'):
        return request['panelOverride']
    try:
        found = discover()
    except Exception:
        return None
    return None if not found or 'error' in found else found


def panel(state):
    if not state.get('panel'):
        raise ValueError('Панель 3x-UI на сервере не найдена')
    return state['panel']


def base_url(found):
    # The worker runs on the server, so the panel is reached on loopback, or on the one address it
    # listens on.
    listen = found.get('listen') or ''
    host = {'': '127.0.0.1', '0.0.0.0': '127.0.0.1', '::': '::1'}.get(listen, listen)
    if ':' in host:
        host = '[%s]' % host
    path = (found.get('path') or '/').strip('/')
    scheme = 'https' if found.get('tls') else 'http'
    return '%s://%s:%s/%s' % (scheme, host, found['port'], path + '/' if path else '')


def call(opener, url, headers, form=None):
    data = urllib.parse.urlencode(form).encode() if form is not None else None
    request = urllib.request.Request(url, data=data, headers=headers)
    try:
        with opener.open(request, timeout=20) as response:
            return json.loads(response.read().decode() or '{}')
    except urllib.error.HTTPError as error:
        if error.code == 404:
            return None
        raise ValueError('Панель ответила ошибкой %s' % error.code)


def panel_connect(state, request):
    base = base_url(panel(state))
    # The certificate names the panel's public domain, not the loopback address used here.
    context = ssl.create_default_context()
    context.check_hostname = False
    context.verify_mode = ssl.CERT_NONE
    opener = urllib.request.build_opener(
        urllib.request.HTTPCookieProcessor(http.cookiejar.CookieJar()),
        urllib.request.HTTPSHandler(context=context),
    )
    headers = {}
    if request.get('panelToken'):
        headers['Authorization'] = 'Bearer ' + request['panelToken']
    else:
        if not request.get('panelUser') or not request.get('panelPass'):
            raise ValueError('Укажите логин и пароль панели или API-токен')
        # A panel without the CSRF route answers 404 and is logged in without the header.
        csrf = call(opener, base + 'csrf-token', headers)
        if csrf:
            headers['X-CSRF-Token'] = csrf.get('obj') or ''
        reply = call(opener, base + 'login', headers, {
            'username': request['panelUser'],
            'password': request['panelPass'],
            'twoFactorCode': request.get('otp') or '',
        })
        if not reply or not reply.get('success'):
            raise ValueError((reply or {}).get('msg') or 'Панель отклонила вход')
        csrf = call(opener, base + 'csrf-token', headers)
        if csrf:
            headers['X-CSRF-Token'] = csrf.get('obj') or ''
    status = call(opener, base + 'panel/api/server/status', headers)
    if not status or not status.get('success'):
        raise ValueError('Панель не приняла вход')
    return {'mode': '3x-UI', 'data': {'panelVersion': (status.get('obj') or {}).get('panelVersion', '')}}


# The same folder that discover reads the panel's settings from.
def database_folder():
    return os.environ.get('XUI_DB_FOLDER') or '/etc/x-ui'


def panel_reset_password(state, request):
    username = (request.get('username') or '').strip()
    password = request.get('password') or ''
    if not username or not password:
        raise ValueError('Укажите новый логин и пароль панели')
    panel(state)
    path = os.path.join(database_folder(), 'x-ui.db')
    if not os.path.isfile(path):
        raise ValueError('База панели не найдена: %s' % path)
    with closing(sqlite3.connect(path)) as db, db:
        row = db.execute('SELECT id FROM users ORDER BY id LIMIT 1').fetchone()
        if row:
            db.execute('UPDATE users SET username = ?, password = ? WHERE id = ?', (username, password, row[0]))
        else:
            db.execute('INSERT INTO users (username, password) VALUES (?, ?)', (username, password))
    return {'data': {'reset': True}}


def listeners(port):
    # Sockets listening on the port, from /proc/net/tcp*: state 0A is LISTEN.
    inodes = set()
    for table in ('/proc/net/tcp', '/proc/net/tcp6'):
        if os.path.exists(table):
            with open(table) as lines:
                for line in list(lines)[1:]:
                    fields = line.split()
                    if fields[3] == '0A' and int(fields[1].rsplit(':', 1)[1], 16) == port:
                        inodes.add('socket:[%s]' % fields[9])
    pids = set()
    for pid in filter(str.isdigit, os.listdir('/proc')):
        try:
            if any(os.readlink('/proc/%s/fd/%s' % (pid, fd)) in inodes for fd in os.listdir('/proc/%s/fd' % pid)):
                pids.add(int(pid))
        except OSError:
            pass
    return pids


def panel_remove(state, request):
    found = panel(state)
    # The service is stopped first so that systemd does not start the panel again.
    if shutil.which('systemctl'):
        subprocess.call(['systemctl', 'disable', '--now', 'x-ui'], stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    for pid in listeners(int(found['port'])):
        os.kill(pid, signal.SIGTERM)
    # Removed is reported only once nothing listens on the panel's port any more.
    for _ in range(50):
        if not listeners(int(found['port'])):
            break
        time.sleep(0.1)
    path = os.path.join(database_folder(), 'x-ui.db')
    for name in (path, path + '-wal', path + '-shm', path + '-journal'):
        if os.path.exists(name):
            os.remove(name)
    # The folder goes too when the database was all it held, as in the panel's own /etc/x-ui.
    try:
        os.rmdir(database_folder())
    except OSError:
        pass
    state['panel'] = None
    return {'data': {'removed': True}}
