#!/usr/bin/env python3
# Stand-in for the server's 3x-UI-style web panel, which the app finds with panel-discovery.py and
# drives through PanelBackend over an SSH port forward. Python 3 standard library; its whole state
# is the SQLite database x-ui.db (tables users, settings, inbounds, client_traffics), served by
# getDb and replaced by importDB. Xray itself can't be had: restart/stop change the state reported,
# the installed version is kept in bin/xray.version beside the database (the mirror's oldest release
# at first start), and versions and geo files come from the releases/ folder there. The API token
# lives in the settings key "apiToken"; 2FA is TOTP on the secret in "twoFactorToken".
# Usage: python3 panel.py --db <folder>/x-ui.db [--set key=value ...] [--user name=password]
import base64, email, email.policy, hmac, json, os, re, secrets, shutil, sqlite3, ssl, struct, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlsplit

sys.dont_write_bytecode = True  # keeps stubs/agent, which the build zips, free of caches
sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "agent"))
from agent import Fail, METER, RELEASE, GEO_FILES, keys as x25519  # /proc readings and X25519 pairs, as the agent makes them

VERSION = "2.6.0"
XRAY = {"log": {"loglevel": "warning"}, "api": {"tag": "api", "services": ["HandlerService", "LoggerService", "StatsService"]},
        "inbounds": [{"tag": "api", "listen": "127.0.0.1", "port": 62789, "protocol": "dokodemo-door", "settings": {"address": "127.0.0.1"}}],
        "outbounds": [{"tag": "direct", "protocol": "freedom"}, {"tag": "blocked", "protocol": "blackhole"}],
        "policy": {"levels": {"0": {"statsUserUplink": True, "statsUserDownlink": True}}}, "stats": {},
        "routing": {"domainStrategy": "AsIs", "rules": [{"type": "field", "inboundTag": ["api"], "outboundTag": "api"}]}}
DEFAULTS = {"webPort": 2053, "webBasePath": "/", "webListen": "", "webDomain": "", "webCertFile": "", "webKeyFile": "",
            "subEnable": False, "subTitle": "", "subListen": "", "subPort": 2096, "subPath": "/sub/", "subDomain": "",
            "subCertFile": "", "subKeyFile": "", "subUpdates": 12, "subEncrypt": True, "subURI": "",
            "twoFactorEnable": False, "twoFactorToken": "", "apiToken": "", "xrayTemplateConfig": json.dumps(XRAY, indent=2)}
HIDDEN = ("twoFactorToken", "apiToken", "xrayTemplateConfig")  # never listed by setting/all
HOST_KEYS = ("webPort", "webBasePath", "webListen", "webDomain", "webCertFile", "webKeyFile")
SCHEMA = """CREATE TABLE IF NOT EXISTS users(id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, password TEXT, login_secret TEXT);
CREATE TABLE IF NOT EXISTS settings(id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT);
CREATE TABLE IF NOT EXISTS inbounds(id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, up INTEGER DEFAULT 0, down INTEGER DEFAULT 0,
    total INTEGER DEFAULT 0, remark TEXT, enable INTEGER, expiry_time INTEGER DEFAULT 0, listen TEXT, port INTEGER UNIQUE,
    protocol TEXT, settings TEXT, stream_settings TEXT, tag TEXT UNIQUE, sniffing TEXT);
CREATE TABLE IF NOT EXISTS client_traffics(id INTEGER PRIMARY KEY AUTOINCREMENT, inbound_id INTEGER, enable INTEGER,
    email TEXT UNIQUE, up INTEGER DEFAULT 0, down INTEGER DEFAULT 0, expiry_time INTEGER DEFAULT 0, total INTEGER DEFAULT 0);"""
DB = os.path.abspath(sys.argv[sys.argv.index("--db") + 1] if "--db" in sys.argv else "/etc/x-ui/x-ui.db")
FOLDER = os.path.dirname(DB)
LOCK = threading.RLock()
SESSIONS = {}  # cookie value -> {"csrf": token, "user": id or None}
SAMPLES = []  # (time, cpu, mem, swap, disk, up, down), one each 10 s while the panel runs
XRAY_STATE = {"running": True}


def query(sql, args=(), path=DB):
    con = sqlite3.connect(path, timeout=15)
    try:
        with con:
            return con.execute(sql, args).fetchall()
    finally:
        con.close()


def setting(key):
    row = query("SELECT value FROM settings WHERE key=? ORDER BY id DESC LIMIT 1", (key,))
    raw, default = (row[0][0] if row else None), DEFAULTS.get(key, "")
    if raw is None:
        return default
    return raw == "true" if isinstance(default, bool) else int(raw) if isinstance(default, int) else raw


def store(key, value, path=DB):
    text = ("true" if value else "false") if isinstance(value, bool) else str(value)
    if not query("SELECT 1 FROM settings WHERE key=?", (key,), path):
        query("INSERT INTO settings(key, value) VALUES(?, ?)", (key, text), path)
    query("UPDATE settings SET value=? WHERE key=?", (text, key), path)


def log(message):
    with open(os.path.join(FOLDER, "xray.log"), "a", encoding="utf-8") as out:
        out.write(time.strftime("%Y/%m/%d %H:%M:%S") + " [Info] " + message + "\n")


def totp(secret, at):
    key = base64.b32decode(secret.upper() + "=" * (-len(secret) % 8))
    digest = hmac.new(key, struct.pack(">Q", int(at) // 30), "sha1").digest()
    offset = digest[-1] & 15
    return "%06d" % ((struct.unpack(">I", digest[offset:offset + 4])[0] & 0x7FFFFFFF) % 1000000)


# --- inbounds and their clients -----------------------------------------------------------------

COLUMNS = ("id", "up", "down", "total", "remark", "enable", "expiry_time", "listen", "port", "protocol", "settings", "stream_settings", "tag", "sniffing")


def inbound_rows(where="", args=()):
    result = []
    for row in query(f"SELECT {', '.join(COLUMNS)} FROM inbounds {where} ORDER BY id", args):
        item = dict(zip(COLUMNS, row))
        stats = query("SELECT id, inbound_id, enable, email, up, down, expiry_time, total FROM client_traffics WHERE inbound_id=?", (item["id"],))
        item.update(enable=bool(item["enable"]), expiryTime=item.pop("expiry_time"), streamSettings=item.pop("stream_settings"),
                    clientStats=[dict(zip(("id", "inboundId", "enable", "email", "up", "down", "expiryTime", "total"), s)) for s in stats])
        result.append(item)
    return result


def one_inbound(id):
    rows = inbound_rows("WHERE id=?", (int(id),))
    if not rows:
        raise Fail("Подключение не найдено")
    return rows[0]


def clients_of(settings):
    value = json.loads(settings or "{}") if isinstance(settings, str) else settings or {}
    return value, value.get("clients", [])


def check_emails(inbound_id, clients):
    # Emails are unique across all inbounds; checked before anything is written.
    emails = [c.get("email", "") for c in clients]
    taken = query(f"SELECT email FROM client_traffics WHERE inbound_id<>? AND email IN ({','.join('?' * len(emails))})", (inbound_id, *emails))
    if taken or len(set(emails)) != len(emails) or "" in emails:
        raise Fail("Повторяющийся или пустой email клиента: " + ", ".join(t[0] for t in taken))
    return emails


def sync_traffic(inbound_id, clients):
    # One traffic row per client email.
    emails = [c["email"] for c in clients]
    query(f"DELETE FROM client_traffics WHERE inbound_id=? AND email NOT IN ({','.join('?' * len(emails))})", (inbound_id, *emails))
    for c in clients:
        query("INSERT OR IGNORE INTO client_traffics(inbound_id, enable, email) VALUES(?, 1, ?)", (inbound_id, c["email"]))
        query("UPDATE client_traffics SET enable=?, expiry_time=?, total=? WHERE email=?",
              (1 if c.get("enable", True) else 0, int(c.get("expiryTime") or 0), int(c.get("totalGB") or 0), c["email"]))


def save_inbound(data, id=None):
    text = lambda key: data[key] if isinstance(data.get(key), str) else json.dumps(data.get(key) or {})
    port, listen = int(data.get("port") or 0), data.get("listen") or ""
    if not 1 <= port <= 65535 or not data.get("protocol"):
        raise Fail("Укажите протокол и порт от 1 до 65535")
    settings, clients = clients_of(text("settings"))
    values = (int(data.get("up") or 0), int(data.get("down") or 0), int(data.get("total") or 0), data.get("remark", ""),
              1 if data.get("enable", True) in (True, "true", "on", 1) else 0, int(data.get("expiryTime") or 0), listen, port,
              data["protocol"], json.dumps(settings), text("streamSettings"), f"inbound-{listen + ':' if listen not in ('', '0.0.0.0') else ''}{port}", text("sniffing"))
    with LOCK:
        check_emails(int(id or 0), clients)
        try:
            if id is None:
                id = query("INSERT INTO inbounds(user_id, up, down, total, remark, enable, expiry_time, listen, port, protocol, settings, "
                           "stream_settings, tag, sniffing) VALUES(1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING id", values)[0][0]
            else:
                one_inbound(id)
                query("UPDATE inbounds SET up=?, down=?, total=?, remark=?, enable=?, expiry_time=?, listen=?, port=?, protocol=?, settings=?, "
                      "stream_settings=?, tag=?, sniffing=? WHERE id=?", (*values, int(id)))
        except sqlite3.IntegrityError:
            raise Fail(f"Порт {port} уже занят другим подключением")
        sync_traffic(int(id), clients)
    return one_inbound(id)


def delete_inbound(data, id):
    one_inbound(id)
    query("DELETE FROM client_traffics WHERE inbound_id=?", (int(id),))
    query("DELETE FROM inbounds WHERE id=?", (int(id),))
    return None


def change_clients(inbound_id, change):
    # Applies change(clients) to one inbound's settings.clients and stores the result.
    with LOCK:
        inbound = one_inbound(inbound_id)
        settings, clients = clients_of(inbound["settings"])
        settings["clients"] = change(clients)
        check_emails(int(inbound_id), settings["clients"])
        query("UPDATE inbounds SET settings=? WHERE id=?", (json.dumps(settings), int(inbound_id)))
        sync_traffic(int(inbound_id), settings["clients"])
    return None


def matches(client, key):
    return key in (client.get("id"), client.get("password"), client.get("email"))


def add_client(data):
    added = clients_of(data.get("settings"))[1]
    return change_clients(data.get("id"), lambda clients: clients + added)


def update_client(data, clientId):
    new = clients_of(data.get("settings"))[1][:1]
    with LOCK:
        clients = clients_of(one_inbound(data.get("id"))["settings"])[1]
        old = next((c for c in clients if matches(c, clientId)), None)
        if old is None or not new:
            raise Fail("Клиент не найден")
        check_emails(int(data["id"]), [new[0] if c is old else c for c in clients])
        # The traffic row follows a renamed client.
        query("UPDATE client_traffics SET email=? WHERE email=?", (new[0]["email"], old.get("email")))
        return change_clients(data["id"], lambda current: [new[0] if matches(c, clientId) else c for c in current])


def delete_client(data, id, clientId):
    return change_clients(id, lambda clients: [c for c in clients if not matches(c, clientId)])


def reset_traffic(data, id, email):
    if not query("UPDATE client_traffics SET up=0, down=0 WHERE inbound_id=? AND email=? RETURNING id", (int(id), email)):
        raise Fail("Клиент не найден")
    return None


# --- server ---------------------------------------------------------------------------------------

def xray_version():
    path = os.path.join(FOLDER, "bin", "xray.version")
    return open(path).read().strip() if os.path.isfile(path) else ""


def status(data):
    s = METER.sample()
    with open("/proc/uptime") as up:
        uptime = int(float(up.read().split()[0]))
    return {"cpu": s["cpuPercent"], "mem": {"current": s["memoryUsed"], "total": s["memoryTotal"]},
            "swap": swap(), "disk": {"current": s["diskUsed"], "total": s["diskTotal"]},
            "netIO": {"up": s["txBytesPerSecond"], "down": s["rxBytesPerSecond"]}, "uptime": uptime, "panelVersion": VERSION,
            "xray": {"state": "running" if XRAY_STATE["running"] and xray_version() else "stop", "errorMsg": "", "version": xray_version()}}


def swap():
    info = dict(line.split(":", 1) for line in open("/proc/meminfo"))
    total, free = (int(info[k].split()[0]) * 1024 for k in ("SwapTotal", "SwapFree"))
    return {"current": total - free, "total": total}


def sampler():
    while True:
        try:
            s = METER.sample()
            SAMPLES.append((int(time.time()), s["cpuPercent"], s["ramPercent"], s["swapPercent"] or 0, s["diskPercent"], s["txBytesPerSecond"], s["rxBytesPerSecond"]))
            del SAMPLES[:-259200]
        except Exception as error:  # a failed sample must not end the sampling
            print("history:", error, file=sys.stderr)
        time.sleep(10)


METRICS = {"cpu": 1, "mem": 2, "swap": 3, "diskUsage": 4, "netUp": 5, "netDown": 6}


def series(metric, bucket, field="v"):
    if metric not in METRICS:
        raise Fail("unknown metric " + metric)
    step, buckets = max(int(bucket), 1), {}
    for sample in list(SAMPLES):
        buckets.setdefault(sample[0] - sample[0] % step, []).append(sample[METRICS[metric]])
    return [{"t": t, field: round(sum(v) / len(v), 2)} for t, v in sorted(buckets.items())]


def versions(data):
    mirror = os.path.join(FOLDER, "releases")
    found = [n for n in (os.listdir(mirror) if os.path.isdir(mirror) else []) if RELEASE.fullmatch(n)]
    return sorted(found, key=lambda v: [int(p) for p in v.lstrip("v").split(".")], reverse=True)


def install_xray(data, version):
    if version not in versions(data):
        raise Fail("Версия недоступна: " + version)
    os.makedirs(os.path.join(FOLDER, "bin"), exist_ok=True)
    with open(os.path.join(FOLDER, "bin", "xray.version"), "w") as out:
        out.write(version)
    XRAY_STATE["running"] = True
    log("Xray обновлён до " + version)
    return None


def update_geo(data, fileName=None):
    for name in [fileName] if fileName else GEO_FILES:
        source = os.path.join(FOLDER, "releases", name)
        if name not in GEO_FILES or not os.path.isfile(source):
            raise Fail("Нет файла для обновления: " + name)
        os.makedirs(os.path.join(FOLDER, "bin"), exist_ok=True)
        shutil.copyfile(source, os.path.join(FOLDER, "bin", name))
        log("Обновлён " + name)
    return None


def xray_service(running):
    if running and not xray_version():
        raise Fail("Xray не установлен")
    XRAY_STATE["running"] = running
    log("Xray " + ("перезапущен" if running else "остановлен"))
    return None


def xray_logs(data, count):
    path = os.path.join(FOLDER, "xray.log")
    lines = open(path, encoding="utf-8").read().splitlines() if os.path.isfile(path) else []
    return [line for line in lines if data.get("filter", "") in line][-int(count):]


def all_settings(data):
    return {key: setting(key) for key in DEFAULTS if key not in HIDDEN}


def update_settings(data):
    for key, value in data.items():
        if key in DEFAULTS and key not in HIDDEN:
            default = DEFAULTS[key]
            value = str(value).lower() == "true" if isinstance(default, bool) else int(value) if isinstance(default, int) else str(value)
            if key in ("webPort", "subPort") and not 1 <= value <= 65535:
                raise Fail("Порт должен быть от 1 до 65535")
            store(key, value)
    return None


def restart_panel(data):
    # Answers first, then starts over in the same process (same pid) with the stored settings.
    def again():
        time.sleep(0.5)
        os.execv(sys.executable, [sys.executable, os.path.abspath(__file__), "--db", DB])
    threading.Thread(target=again, daemon=True).start()
    return None


def xray_config(data):
    tags = [row[0] for row in query("SELECT tag FROM inbounds")]
    return json.dumps({"xraySetting": json.loads(setting("xrayTemplateConfig")), "inboundTags": tags})


def update_xray(data):
    config = json.loads(data.get("xraySetting", ""))
    if not isinstance(config, dict) or not isinstance(config.get("inbounds", []), list) or not isinstance(config.get("outbounds", []), list):
        raise Fail("Шаблон Xray должен быть объектом с массивами inbounds и outbounds")
    store("xrayTemplateConfig", json.dumps(config, indent=2))
    log("Шаблон Xray обновлён")
    return None


def database_copy():
    copy = DB + ".copy"
    source, target = sqlite3.connect(DB), sqlite3.connect(copy)
    source.backup(target); source.close(); target.close()
    with open(copy, "rb") as result:
        data = result.read()
    os.remove(copy)
    return data


def import_database(body, content_type):
    message = email.message_from_bytes(b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + body, policy=email.policy.HTTP)
    parts = {part.get_param("name", header="content-disposition"): part.get_payload(decode=True) for part in message.iter_parts()}
    upload, temporary = parts.get("db") or b"", DB + ".import"
    if not upload.startswith(b"SQLite format 3\0"):
        raise Fail("Файл не является базой SQLite")
    with open(temporary, "wb") as out:
        out.write(upload)
    try:
        tables = {row[0] for row in query("SELECT name FROM sqlite_master WHERE type='table'", path=temporary)}
        if query("PRAGMA quick_check(1)", path=temporary)[0][0] != "ok" or not {"inbounds", "settings", "users"} <= tables:
            raise Fail("База не прошла проверку")
        if (parts.get("keepHostSettings") or b"").decode() == "true":
            for key in HOST_KEYS:
                store(key, setting(key), temporary)
    except sqlite3.DatabaseError as error:
        os.remove(temporary)
        raise Fail(f"База повреждена: {error}")
    with LOCK:
        os.replace(temporary, DB)
    XRAY_STATE["running"] = True
    log("База панели импортирована")
    return None


API = [  # (method, route under panel/api/, handler, form fields or None for a JSON body)
    ("GET", "inbounds/list", lambda d: inbound_rows(), None),
    ("POST", "inbounds/add", save_inbound, None), ("POST", "inbounds/update/{id}", save_inbound, None),
    ("POST", "inbounds/del/{id}", delete_inbound, None), ("POST", "inbounds/addClient", add_client, None),
    ("POST", "inbounds/updateClient/{clientId}", update_client, None), ("POST", "inbounds/{id}/delClient/{clientId}", delete_client, None),
    ("POST", "inbounds/{id}/resetClientTraffic/{email}", reset_traffic, None), ("GET", "server/status", status, None),
    ("GET", "server/history/{metric}/{bucket}", lambda d, metric, bucket: series(metric, bucket), None),
    ("GET", "server/cpuHistory/{bucket}", lambda d, bucket: series("cpu", bucket, "cpu"), None),
    ("GET", "server/getXrayVersion", versions, None), ("POST", "server/installXray/{version}", install_xray, None),
    ("POST", "server/updateGeofile", update_geo, None), ("POST", "server/updateGeofile/{fileName}", update_geo, None),
    ("POST", "server/restartXrayService", lambda d: xray_service(True), None), ("POST", "server/stopXrayService", lambda d: xray_service(False), None),
    ("POST", "server/xraylogs/{count}", xray_logs, ["filter", "level"]), ("GET", "server/getNewX25519Cert", lambda d: x25519({}, {}), None),
    ("GET", "server/getDb", None, None), ("POST", "server/importDB", None, ["db", "keepHostSettings"]),
    ("POST", "setting/all", all_settings, None), ("POST", "setting/update", update_settings, None),
    ("POST", "setting/restartPanel", restart_panel, None), ("POST", "xray/", xray_config, None),
    ("POST", "xray/update", update_xray, ["xraySetting"]), ("GET", "openapi.json", lambda d: openapi(), None),
]
COMPILED = [(m, re.compile(re.sub(r"\{(\w+)}", r"(?P<\1>[^/]+)", r) + "$"), h) for m, r, h, _ in API]


def openapi():
    paths = {}
    for method, route, _, form in API:
        operation = {"summary": f"{method} {route}"}
        if form:
            operation["requestBody"] = {"content": {"application/x-www-form-urlencoded": {"schema": {"type": "object", "properties": {f: {"type": "string"} for f in form}}}}}
        paths.setdefault("/panel/api/" + route, {})[method.lower()] = operation
    return {"openapi": "3.0.3", "info": {"title": "Панель (заменитель)", "version": VERSION}, "paths": paths}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self, status, body, kind="application/json", cookie=None):
        payload = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(payload)))
        if cookie:
            self.send_header("Set-Cookie", f"3x-ui={cookie}; Path={BASE}; HttpOnly; SameSite=Lax")
        self.end_headers()
        self.wfile.write(payload)

    def serve(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        path = urlsplit(self.path).path
        if not path.startswith(BASE):
            return self.answer(404, {"success": False, "msg": "Не найдено"})
        route = path[len(BASE):]
        cookies = dict(part.strip().split("=", 1) for part in self.headers.get("Cookie", "").split(";") if "=" in part)
        sid = cookies.get("3x-ui") if cookies.get("3x-ui") in SESSIONS else None
        token = setting("apiToken")
        by_token = bool(token) and hmac.compare_digest(self.headers.get("Authorization", ""), "Bearer " + token)
        if self.command == "GET" and route == "csrf-token":
            fresh = None if sid else secrets.token_urlsafe(24)
            if fresh:
                SESSIONS[fresh] = {"csrf": secrets.token_urlsafe(24), "user": None}
            return self.answer(200, {"success": True, "msg": "", "obj": SESSIONS[sid or fresh]["csrf"]}, cookie=fresh)
        if self.command == "POST" and not by_token and not (sid and hmac.compare_digest(self.headers.get("X-CSRF-Token", ""), SESSIONS[sid]["csrf"])):
            return self.answer(403, {"success": False, "msg": "Нет CSRF-токена"})
        kind = self.headers.get("Content-Type", "")
        data = json.loads(body) if "json" in kind and body.strip() else dict(parse_qsl(body.decode())) if "urlencoded" in kind else {}
        if self.command == "POST" and route == "login":
            return self.answer(200, self.login(sid, data))
        if not route.startswith("panel/api/"):
            return self.answer(404, {"success": False, "msg": "Не найдено"})
        if not by_token and not (sid and SESSIONS[sid]["user"]):
            return self.answer(401, {"success": False, "msg": "Войдите в панель"})
        route = route[len("panel/api/"):]
        try:
            if self.command == "GET" and route == "server/getDb":
                return self.answer(200, database_copy(), "application/octet-stream")
            if self.command == "POST" and route == "server/importDB":
                return self.answer(200, {"success": True, "msg": "База импортирована", "obj": import_database(body, kind)})
            for method, pattern, handler in COMPILED:
                match = pattern.match(route)
                if match and method == self.command:
                    obj = handler(data, **{k: unquote(v) for k, v in match.groupdict().items()})
                    return self.answer(200, {"success": True, "msg": "", "obj": obj})
            self.answer(404, {"success": False, "msg": "Метод API не найден"})
        except (Fail, ValueError, KeyError, TypeError, AttributeError, sqlite3.Error) as error:
            self.answer(200, {"success": False, "msg": str(error)})

    def login(self, sid, form):
        row = query("SELECT id, password FROM users WHERE username=?", (form.get("username", ""),))
        ok = bool(row) and hmac.compare_digest((row[0][1] or "").encode(), form.get("password", "").encode())
        if ok and setting("twoFactorEnable"):
            ok = any(hmac.compare_digest(totp(setting("twoFactorToken"), time.time() + shift).encode(), form.get("twoFactorCode", "").encode()) for shift in (-30, 0, 30))
        if not ok or not sid:
            return {"success": False, "msg": "Неверное имя пользователя, пароль или код двухфакторной защиты"}
        SESSIONS[sid]["user"] = row[0][0]
        return {"success": True, "msg": "Вход выполнен", "obj": None}

    do_GET = do_POST = serve

    def log_message(self, *args):
        pass


def main():
    global BASE
    os.makedirs(FOLDER, exist_ok=True)
    con = sqlite3.connect(DB)
    con.executescript(SCHEMA)
    con.close()
    if not query("SELECT 1 FROM users"):
        query("INSERT INTO users(username, password, login_secret) VALUES('admin', 'admin', '')")
    for index, arg in enumerate(sys.argv):
        if arg == "--set":
            key, value = sys.argv[index + 1].split("=", 1)
            store(key, value)
        if arg == "--user":
            name, password = sys.argv[index + 1].split("=", 1)
            query("UPDATE users SET username=?, password=? WHERE id=(SELECT min(id) FROM users)", (name, password))
    if not xray_version() and versions({}):
        install_xray({}, versions({})[-1])  # a panel comes with Xray: the oldest release of the mirror
    BASE = "/" + setting("webBasePath").strip("/") + "/" if setting("webBasePath").strip("/") else "/"
    server = ThreadingHTTPServer((setting("webListen") or "0.0.0.0", setting("webPort")), Handler)
    server.daemon_threads = True
    if setting("webCertFile") and setting("webKeyFile"):
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(setting("webCertFile"), setting("webKeyFile"))
        server.socket = context.wrap_socket(server.socket, server_side=True)
    threading.Thread(target=sampler, daemon=True).start()
    log(f"Панель {VERSION} слушает {server.server_address[0]}:{server.server_address[1]}{BASE}")
    server.serve_forever()


if __name__ == "__main__":
    main()
