#!/usr/bin/env python3
# Stand-in for the Xray Manager management agent: it replaces the server service that the app
# installs from its asset server.zip (the build zips this folder into it) and reaches through an
# SSH port forward (AgentBackend). Python 3 standard library only. Xray itself can't be had here:
# its config is a JSON file the agent checks and edits, service start/stop only change the state
# it reports, and releases and geo files come from a local mirror folder named in the settings.
# State: /var/lib/xray-manager (token, manager.db = settings, client metadata and history,
# config.json, jobs/, backups/, staged/, xray.log).
import base64, hashlib, hmac, io, json, os, re, shutil, sqlite3, ssl, subprocess, sys, threading, time, uuid, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlencode, urlsplit

HOME = "/var/lib/xray-manager"
DB = HOME + "/manager.db"
LOCK = threading.RLock()  # one writer at a time for the config, the database and the archives
VERSION = "1.0.0"
DEFAULTS = {
    "publicHost": "", "managedService": False, "configPath": HOME + "/config.json", "logPath": HOME + "/xray.log",
    "releaseMirror": HOME + "/releases", "geoPath": HOME + "/geo",
    "subEnable": False, "subTitle": "", "subURI": "", "subUpdates": 12, "subEncrypt": True,
    "subEnableRouting": False, "subRoutingRules": "",
}
# Machine state kept beside the settings; a restored archive never overwrites it.
STATE = {"xrayVersion": "", "xrayRunning": False, "disabledInbounds": []}
LOCAL = ("configPath", "logPath", "releaseMirror", "geoPath", "publicHost", *STATE)
DEFAULT_CONFIG = {
    "log": {"loglevel": "warning"}, "dns": {"servers": ["localhost"]}, "inbounds": [],
    "outbounds": [{"protocol": "freedom", "tag": "direct"}, {"protocol": "blackhole", "tag": "block"}],
    "routing": {"domainStrategy": "AsIs", "rules": []},
}
PERIODS = {"1h": (3600, 60), "24h": (86400, 900), "7d": (604800, 3600), "30d": (2592000, 10800)}
GEO_FILES = ("geoip.dat", "geosite.dat")
RELEASE = re.compile(r"v?\d+(\.\d+){2,3}")
CLIENT_PROTOCOLS = {"vless", "vmess", "trojan", "shadowsocks"}


class Fail(Exception):
    def __init__(self, message, status=400):
        super().__init__(message)
        self.status = status


def query(sql, args=(), many=False):
    con = sqlite3.connect(DB, timeout=15)
    try:
        with con:
            return (con.executemany(sql, args) if many else con.execute(sql, args)).fetchall()
    finally:
        con.close()


def init_db(path=DB):
    con = sqlite3.connect(path, timeout=15)
    con.executescript("""CREATE TABLE IF NOT EXISTS settings(key TEXT PRIMARY KEY, value TEXT);
        CREATE TABLE IF NOT EXISTS clients(email TEXT PRIMARY KEY, enabled INTEGER DEFAULT 1, quota INTEGER DEFAULT 0,
            expires INTEGER DEFAULT 0, sub_id TEXT, up INTEGER DEFAULT 0, down INTEGER DEFAULT 0);
        CREATE TABLE IF NOT EXISTS history(t INTEGER PRIMARY KEY, cpu REAL, ram REAL, swap REAL, disk REAL, rx REAL, tx REAL);""")
    con.close()


def setting(key):
    row = query("SELECT value FROM settings WHERE key=?", (key,))
    return json.loads(row[0][0]) if row else {**DEFAULTS, **STATE}[key]


def store(values):
    query("INSERT OR REPLACE INTO settings VALUES(?, ?)", [(k, json.dumps(v)) for k, v in values.items()], many=True)


def log(message, level="Info"):
    with open(setting("logPath"), "a", encoding="utf-8") as out:
        out.write(time.strftime("%Y/%m/%d %H:%M:%S") + f" [{level}] {message}\n")


def write_json(path, value):
    with open(path + ".tmp", "w", encoding="utf-8") as out:
        json.dump(value, out, ensure_ascii=False, indent=2)
    os.replace(path + ".tmp", path)


# --- Xray config --------------------------------------------------------------------------------

def load_config():
    path = setting("configPath")
    if not os.path.exists(path):
        write_json(path, DEFAULT_CONFIG)
    with open(path, encoding="utf-8") as source:
        return json.load(source)


def revision(config):
    return hashlib.sha256(json.dumps(config, sort_keys=True, separators=(",", ":")).encode()).hexdigest()


def validate(config):
    # The checks Xray itself would refuse the config on at start.
    if not isinstance(config, dict):
        raise Fail("Конфигурация должна быть объектом JSON")
    for key in ("inbounds", "outbounds"):
        if not isinstance(config.get(key, []), list):
            raise Fail(f"{key} должен быть массивом")
    tags, bound = set(), set()
    for inbound in config.get("inbounds", []):
        if not isinstance(inbound, dict) or not inbound.get("protocol"):
            raise Fail("У каждого входящего подключения должен быть протокол")
        port, tag = inbound.get("port"), inbound.get("tag", "")
        if not (isinstance(port, int) and 1 <= port <= 65535 or isinstance(port, str) and re.fullmatch(r"\d+(-\d+)?", port)):
            raise Fail(f"Некорректный порт подключения {tag or port}")
        if tag and tag in tags or (inbound.get("listen", ""), port) in bound:
            raise Fail(f"Повторяется тег или порт подключения {tag or port}")
        tags.add(tag); bound.add((inbound.get("listen", ""), port))
        emails = set()
        for client in (inbound.get("settings") or {}).get("clients", []) if inbound["protocol"] in CLIENT_PROTOCOLS else []:
            if inbound["protocol"] in ("vless", "vmess") and not re.fullmatch(r"[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}", str(client.get("id", ""))):
                raise Fail(f"У клиента {client.get('email', '')} в {tag} некорректный UUID")
            if inbound["protocol"] in ("trojan", "shadowsocks") and not client.get("password"):
                raise Fail(f"У клиента {client.get('email', '')} в {tag} нет пароля")
            if client.get("email") and client["email"] in emails:
                raise Fail(f"Повторяется клиент {client['email']} в {tag}")
            emails.add(client.get("email"))
    outbounds = {o.get("tag", "") for o in config.get("outbounds", []) if isinstance(o, dict) and o.get("protocol")}
    if len(outbounds) != len(config.get("outbounds", [])) and config.get("outbounds"):
        raise Fail("У каждого исходящего подключения должен быть протокол и свой тег")
    for rule in (config.get("routing") or {}).get("rules", []):
        if rule.get("outboundTag") and rule["outboundTag"] not in outbounds and rule["outboundTag"] not in tags:
            raise Fail(f"Правило ссылается на неизвестный выход {rule['outboundTag']}")
    if not isinstance((config.get("dns") or {}).get("servers", []), list):
        raise Fail("dns.servers должен быть массивом")


def save_config(config):
    validate(config)
    write_json(setting("configPath"), config)
    log(f"Конфигурация применена, ревизия {revision(config)[:12]}")


# --- system metrics -----------------------------------------------------------------------------

class Meter:
    """Reads /proc counters; rates are taken against the previous reading."""
    def __init__(self):
        self.last, self.result = None, None

    @staticmethod
    def read():
        with open("/proc/stat") as stat:
            cpu = [int(x) for x in stat.readline().split()[1:9]]
        rx = tx = 0
        with open("/proc/net/dev") as net:
            for line in net.readlines()[2:]:
                name, fields = line.split(":", 1)
                if name.strip() != "lo":
                    rx += int(fields.split()[0]); tx += int(fields.split()[8])
        return time.time(), sum(cpu), cpu[3] + cpu[4], rx, tx

    def sample(self):
        with LOCK:
            if self.last is None:
                self.last = self.read(); time.sleep(0.25)
            now = self.read()
            if now[0] - self.last[0] < 1 and self.result:
                return self.result
            t0, total0, idle0, rx0, tx0 = self.last
            t, total, idle, rx, tx = now
            self.last = now
        mem = {}
        with open("/proc/meminfo") as info:
            for line in info:
                key, value = line.split(":", 1); mem[key] = int(value.split()[0]) * 1024
        disk = os.statvfs("/")
        disk_total, disk_used = disk.f_blocks * disk.f_frsize, (disk.f_blocks - disk.f_bfree) * disk.f_frsize
        used = mem["MemTotal"] - mem.get("MemAvailable", mem["MemFree"])
        pct = lambda part, whole: round(part * 100 / whole, 2) if whole else None
        self.result = {
            "cpuPercent": pct(total - total0 - (idle - idle0), total - total0) or 0.0,
            "ramPercent": pct(used, mem["MemTotal"]), "swapPercent": pct(mem["SwapTotal"] - mem["SwapFree"], mem["SwapTotal"]),
            "diskPercent": pct(disk_used, disk_total), "memoryUsed": used, "memoryTotal": mem["MemTotal"],
            "diskUsed": disk_used, "diskTotal": disk_total,
            "rxBytesPerSecond": round((rx - rx0) / (t - t0), 1), "txBytesPerSecond": round((tx - tx0) / (t - t0), 1),
        }
        return self.result


METER = Meter()


def sampler():
    # One stored sample a minute, the finest step of the history ranges; 30 days are kept.
    while True:
        try:
            s, now = METER.sample(), int(time.time())
            query("INSERT OR REPLACE INTO history VALUES(?,?,?,?,?,?,?)", (now, s["cpuPercent"], s["ramPercent"], s["swapPercent"],
                                                                            s["diskPercent"], s["rxBytesPerSecond"], s["txBytesPerSecond"]))
            query("DELETE FROM history WHERE t < ?", (now - PERIODS["30d"][0],))
        except Exception as error:  # a failed sample must not end the sampling
            print("history:", error, file=sys.stderr)
        time.sleep(60)


def status(data, q):
    with open("/proc/uptime") as up:
        uptime = int(float(up.read().split()[0]))
    version = setting("xrayVersion")
    return {"timestamp": int(time.time()), **METER.sample(), "uptime": uptime, "hostname": os.uname().nodename,
            "agentVersion": VERSION, "stale": False,
            "xray": {"installed": bool(version), "running": bool(version) and setting("xrayRunning"), "version": version, "mode": "service"}}


def history(data, q):
    if q.get("period") not in PERIODS:
        raise Fail("Неизвестный период истории")
    seconds, step = PERIODS[q["period"]]
    rows = query("SELECT t / ? * ?, avg(cpu), avg(ram), avg(swap), avg(disk), avg(rx), avg(tx) FROM history WHERE t >= ? "
                 "GROUP BY t / ? ORDER BY 1", (step, step, int(time.time()) - seconds, step))
    keys = ("timestamp", "cpuPercent", "ramPercent", "swapPercent", "diskPercent", "rxBytesPerSecond", "txBytesPerSecond")
    return [dict(zip(keys, row)) for row in rows]


# --- inbounds and clients -----------------------------------------------------------------------

def usage():
    return {row[0]: row[1:] for row in query("SELECT email, enabled, quota, expires, sub_id, up, down FROM clients")}


def inbounds(data=None, q=None):
    disabled, meta = setting("disabledInbounds"), usage()
    result = []
    for inbound in load_config().get("inbounds", []):
        clients = (inbound.get("settings") or {}).get("clients", [])
        traffic = [meta[c["email"]] for c in clients if c.get("email") in meta]
        result.append({"id": inbound.get("tag", ""), "tag": inbound.get("tag", ""), "protocol": inbound.get("protocol"),
                       "port": inbound.get("port"), "listen": inbound.get("listen", ""), "enabled": inbound.get("tag") not in disabled,
                       "settings": inbound.get("settings") or {}, "streamSettings": inbound.get("streamSettings") or {},
                       "sniffing": inbound.get("sniffing") or {}, "clients": clients,
                       "up": sum(t[4] for t in traffic), "down": sum(t[5] for t in traffic)})
    return result


def as_object(value):
    return json.loads(value) if isinstance(value, str) and value.strip() else value if isinstance(value, dict) else {}


def save_inbound(data, q, id=None):
    with LOCK:
        config = load_config()
        items = config.setdefault("inbounds", [])
        index = next((i for i, item in enumerate(items) if item.get("tag") == id), None)
        if id is not None and index is None:
            raise Fail("Подключение не найдено", 404)
        inbound = {"listen": data.get("listen") or None, "port": data.get("port"), "protocol": data.get("protocol"),
                   "tag": data.get("tag") or f"inbound-{data.get('port')}"}
        for key in ("settings", "streamSettings", "sniffing"):
            inbound[key] = as_object(data[key]) if key in data else (items[index].get(key, {}) if index is not None else {})
        inbound = {k: v for k, v in inbound.items() if v not in (None, "")}
        if inbound.get("protocol") in CLIENT_PROTOCOLS:
            inbound["settings"].setdefault("clients", [])
            if inbound["protocol"] == "vless":
                inbound["settings"].setdefault("decryption", "none")
        if index is None:
            items.append(inbound)
        else:
            items[index] = inbound
        save_config(config)
        disabled = [t for t in setting("disabledInbounds") if t not in (id, inbound["tag"])]
        store({"disabledInbounds": disabled + ([] if data.get("enabled", True) else [inbound["tag"]])})
    return next(i for i in inbounds() if i["id"] == inbound["tag"])


def delete_inbound(data, q, id):
    with LOCK:
        config = load_config()
        kept = [i for i in config.get("inbounds", []) if i.get("tag") != id]
        if len(kept) == len(config.get("inbounds", [])):
            raise Fail("Подключение не найдено", 404)
        config["inbounds"] = kept
        save_config(config)
    return {"deleted": id}


def share_link(host, inbound, client):
    # The same link forms the app builds for panel clients.
    stream, proto, port = inbound.get("streamSettings") or {}, inbound.get("protocol"), inbound.get("port")
    if not host:
        return ""
    address = f"[{host}]" if ":" in host else host
    net, security = stream.get("network", "tcp"), stream.get("security", "none")
    params = {"type": net, "security": security}
    tls = stream.get("realitySettings" if security == "reality" else "tlsSettings")
    if tls:
        sni = tls.get("serverName") or (tls.get("serverNames") or [""])[0]
        key = (tls.get("settings") or {}).get("publicKey") or tls.get("publicKey")
        sid = (tls.get("shortIds") or [""])[0]
        params.update({k: v for k, v in (("sni", sni), ("pbk", key), ("sid", sid)) if v})
        params["fp"] = (tls.get("settings") or {}).get("fingerprint", "chrome")
    if security == "reality" and not params.get("pbk"):
        return ""
    if client.get("flow"):
        params["flow"] = client["flow"]
    transport = stream.get(net + "Settings") or {}
    params.update({k: transport[k] for k in ("path", "serviceName") if transport.get(k)})
    if (transport.get("headers") or {}).get("Host"):
        params["host"] = transport["headers"]["Host"]
    name = quote(client.get("email") or inbound.get("tag", ""))
    if proto == "vless":
        return f"vless://{quote(client.get('id', ''))}@{address}:{port}?encryption=none&{urlencode(params, quote_via=quote)}#{name}"
    if proto == "trojan":
        return f"trojan://{quote(client.get('password', ''))}@{address}:{port}?{urlencode(params, quote_via=quote)}#{name}"
    if proto == "vmess":
        body = {"v": "2", "ps": client.get("email", ""), "add": host, "port": str(port), "id": client.get("id", ""), "aid": "0",
                "scy": "auto", "net": net, "type": "none", "tls": "tls" if security == "tls" else "", "sni": params.get("sni", ""),
                "host": params.get("host", ""), "path": params.get("path", "")}
        return "vmess://" + base64.b64encode(json.dumps(body).encode()).decode()
    method = (inbound.get("settings") or {}).get("method")
    if proto == "shadowsocks" and method:
        credential = base64.urlsafe_b64encode(f"{method}:{client.get('password', '')}".encode()).rstrip(b"=").decode()
        return f"ss://{credential}@{address}:{port}#{name}"
    return ""


def clients(data=None, q=None):
    config, host = load_config(), setting("publicHost")
    views = {}
    for inbound in config.get("inbounds", []):
        for client in (inbound.get("settings") or {}).get("clients", []) if inbound.get("protocol") in CLIENT_PROTOCOLS else []:
            email = client.get("email") or client.get("id") or client.get("password", "")
            view = views.setdefault(email, {"id": email, "email": email, "inboundIds": [], "uuid": "", "password": "", "flow": "", "links": []})
            view["inboundIds"].append(inbound.get("tag", ""))
            view["uuid"] = view["uuid"] or client.get("id", "")
            view["password"] = view["password"] or client.get("password", "")
            view["flow"] = view["flow"] or client.get("flow", "")
            link = share_link(host, inbound, client)
            if link:
                view["links"].append(link)
    query("INSERT OR IGNORE INTO clients(email, sub_id) VALUES(?, ?)", [(e, uuid.uuid4().hex[:16]) for e in views], many=True)
    meta, base = usage(), setting("subURI").rstrip("/") if setting("subEnable") else ""
    for email, view in views.items():
        enabled, quota, expires, sub_id, up, down = meta[email]
        view.update({"inboundId": view["inboundIds"][0], "enabled": bool(enabled), "quotaBytes": quota, "usedBytes": up + down,
                     "up": up, "down": down, "expiresAt": expires, "subscriptionId": sub_id,
                     "subscriptionUrl": f"{base}/sub/{sub_id}" if base else "", "link": (view["links"] or [""])[0]})
    return list(views.values())


def find_client(id):
    client = next((c for c in clients() if c["id"] == id), None)
    if client is None:
        raise Fail("Клиент не найден", 404)
    return client


def save_client(data, q, id=None):
    email = str(data.get("email", "")).strip()
    if not 0 < len(email) <= 128:
        raise Fail("Имя клиента: от 1 до 128 символов")
    selected = [str(i) for i in data.get("inboundIds") or [data.get("inboundId")] if i]
    with LOCK:
        existing = {c["id"] for c in clients()}
        if id is not None and id not in existing:
            raise Fail("Клиент не найден", 404)
        if email != id and email in existing:
            raise Fail("Клиент с таким именем уже существует")
        config = load_config()
        items = {i.get("tag"): i for i in config.get("inbounds", [])}
        if not selected or any(items.get(tag, {}).get("protocol") not in CLIENT_PROTOCOLS for tag in selected):
            raise Fail("Выберите подключения, принимающие клиентов")
        for tag, inbound in items.items():
            entries = (inbound.get("settings") or {}).get("clients")
            if entries is None:
                continue
            previous = next((c for c in entries if c.get("email") == (id or email)), {})
            entries[:] = [c for c in entries if c is not previous]
            if tag in selected:
                entry = {"email": email}
                if inbound["protocol"] in ("vless", "vmess"):
                    entry["id"] = data.get("uuid") or previous.get("id") or str(uuid.uuid4())
                    if inbound["protocol"] == "vless" and (data.get("flow", previous.get("flow"))):
                        entry["flow"] = data.get("flow", previous.get("flow"))
                else:
                    entry["password"] = data.get("password") or previous.get("password") or base64.urlsafe_b64encode(os.urandom(18)).decode()
                entries.append(entry)
        save_config(config)
        if id is not None and id != email:
            query("UPDATE clients SET email=? WHERE email=?", (email, id))
        query("INSERT OR IGNORE INTO clients(email, sub_id) VALUES(?, ?)", (email, uuid.uuid4().hex[:16]))
        query("UPDATE clients SET enabled=?, quota=?, expires=? WHERE email=?",
              (1 if data.get("enabled", True) else 0, int(data.get("quotaBytes") or 0), int(data.get("expiresAt") or 0), email))
    return find_client(email)


def delete_client(data, q, id):
    with LOCK:
        find_client(id)
        config = load_config()
        for inbound in config.get("inbounds", []):
            entries = (inbound.get("settings") or {}).get("clients")
            if entries is not None:
                entries[:] = [c for c in entries if c.get("email") != id]
        save_config(config)
        query("DELETE FROM clients WHERE email=?", (id,))
    return {"deleted": id}


def reset_client(data, q, id):
    find_client(id)
    query("UPDATE clients SET up=0, down=0 WHERE email=?", (id,))
    return find_client(id)


def bulk_clients(data, q):
    ids, action = data.get("ids") or [], data.get("action")
    if not 1 <= len(ids) <= 1000:
        raise Fail("Выберите от 1 до 1000 клиентов")
    for id in ids:
        client = find_client(id)
        if action in ("enable", "disable"):
            query("UPDATE clients SET enabled=? WHERE email=?", (1 if action == "enable" else 0, id))
        elif action == "resetTraffic":
            reset_client(data, q, id)
        elif action == "extend":
            days = int(data.get("days") or 0)
            if not 1 <= days <= 3650:
                raise Fail("Укажите от 1 до 3650 дней")
            query("UPDATE clients SET expires=? WHERE email=?", (max(int(time.time()), client["expiresAt"]) + days * 86400, id))
        elif action == "delete":
            delete_client(data, q, id)
        else:
            raise Fail("Неизвестное массовое действие")
    return {"affected": ids, "action": action}


# --- config, settings, subscriptions ------------------------------------------------------------

def get_config(data, q):
    config = load_config()
    return {"config": config, "revision": revision(config)}


def put_config(data, q):
    with LOCK:
        if data.get("revision") != revision(load_config()):
            raise Fail("Настройки изменились на сервере. Загрузите конфигурацию заново.", 409)
        save_config(data.get("config"))
    return get_config(data, q)


def check_config(data, q):
    validate(data.get("config"))
    return {"valid": True, "message": "Конфигурация прошла проверку"}


def is_sub(key):
    return key.startswith("sub") and key[3:4].isupper()


def get_settings(data, q, subscriptions=False):
    return {key: setting(key) for key in DEFAULTS if is_sub(key) == subscriptions}


def put_settings(data, q):
    changes = {}
    for key, value in data.items():
        if key not in DEFAULTS or is_sub(key):
            raise Fail(f"Неизвестный параметр {key}")
        if type(value) is not type(DEFAULTS[key]) or key.endswith("Path") and not str(value).startswith("/"):
            raise Fail(f"Неверное значение параметра {key}")
        changes[key] = value
    store(changes)
    return get_settings(data, q)


def put_subscriptions(data, q):
    changes, expected = data.get("changes") or {}, data.get("expected") or {}
    if not changes:
        raise Fail("Нет изменений для сохранения")
    with LOCK:
        current = get_settings(data, q, True)
        for key, value in changes.items():
            if key not in current or key not in expected:
                raise Fail("Параметр подписки недоступен")
            if current[key] != expected[key]:
                raise Fail(f"Параметр {key} изменился на сервере. Загрузите настройки заново.", 409)
            if type(value) is not type(current[key]):
                raise Fail(f"Неверный тип параметра {key}")
        store(changes)
    return get_settings(data, q, True)


def capabilities(data, q):
    return {"backend": "standalone", "agentVersion": VERSION, "readOnly": False, "multiInboundClients": True, "clients": True,
            "quotas": True, "expiry": True, "history": True, "geoUpdate": True, "update": True, "subscriptionSettings": True,
            "vpnArchive": True, "acme": True, "stats": "stats" in load_config(),
            "protocols": ["vless", "vmess", "trojan", "shadowsocks", "socks", "http"]}


def enable_stats(data, q):
    # Xray's own traffic accounting: the stats and api sections, user policies and the local API inbound.
    with LOCK:
        config = load_config()
        config["stats"] = {}
        config["api"] = {"tag": "api", "services": ["StatsService"]}
        policy = config.setdefault("policy", {})
        policy.setdefault("levels", {}).setdefault("0", {}).update({"statsUserUplink": True, "statsUserDownlink": True})
        policy.setdefault("system", {}).update({"statsInboundUplink": True, "statsInboundDownlink": True})
        if not any(i.get("tag") == "api" for i in config.setdefault("inbounds", [])):
            config["inbounds"].append({"listen": "127.0.0.1", "port": 10085, "protocol": "dokodemo-door", "settings": {"address": "127.0.0.1"}, "tag": "api"})
            config.setdefault("routing", {}).setdefault("rules", []).insert(0, {"type": "field", "inboundTag": ["api"], "outboundTag": "api"})
        save_config(config)
    return {"enabled": True}


# --- service, versions, keys, certificates, logs ------------------------------------------------

def service(data, q):
    action = data.get("action")
    if action not in ("start", "restart", "stop"):
        raise Fail("Неизвестное действие службы")
    if action != "stop" and not setting("xrayVersion"):
        raise Fail("Xray не установлен")
    store({"xrayRunning": action != "stop"})
    log(f"Xray: {action}")
    return {"running": action != "stop"}


def versions(data=None, q=None):
    mirror = setting("releaseMirror")
    if os.path.isdir(mirror):
        names = os.listdir(mirror)
    elif os.path.isfile(mirror):
        with open(mirror, encoding="utf-8") as listing:
            names = [line.strip() for line in listing]
    else:
        names = []
    found = [n for n in names if RELEASE.fullmatch(n)]
    found.sort(key=lambda v: [int(p) for p in v.lstrip("v").split(".")], reverse=True)
    return {"versions": found, "source": mirror}


def logs(data, q):
    path = setting("logPath")
    if not os.path.exists(path):
        return {"lines": []}
    with open(path, encoding="utf-8", errors="replace") as source:
        return {"lines": [line.rstrip("\n") for line in source.readlines()[-200:]]}


def openssl(*args, data=None):
    run = subprocess.run(["openssl", *args], input=data, capture_output=True)
    if run.returncode:
        raise Fail("openssl: " + run.stderr.decode(errors="replace").strip()[:300])
    return run.stdout


def keys(data, q):
    if data.get("type", "x25519") != "x25519":
        raise Fail("Поддерживаются только ключи X25519")
    private = openssl("genpkey", "-algorithm", "X25519", "-outform", "DER")
    public = openssl("pkey", "-inform", "DER", "-pubout", "-outform", "DER", data=private)
    raw = lambda der: base64.urlsafe_b64encode(der[-32:]).rstrip(b"=").decode()  # Xray's form of the 32 raw bytes
    return {"privateKey": raw(private), "publicKey": raw(public)}


def tls_files():
    for inbound in load_config().get("inbounds", []):
        for cert in ((inbound.get("streamSettings") or {}).get("tlsSettings") or {}).get("certificates", []):
            if cert.get("certificateFile"):
                yield inbound.get("tag", ""), cert


def certificates(data, q):
    result = []
    for tag, cert in tls_files():
        item = {"certificateFile": cert["certificateFile"], "keyFile": cert.get("keyFile", ""), "subject": tag,
                "expiresAt": None, "available": os.path.isfile(cert["certificateFile"])}
        try:
            lines = openssl("x509", "-noout", "-enddate", "-subject", "-in", cert["certificateFile"]).decode().splitlines()
            item["expiresAt"] = int(ssl.cert_time_to_seconds(lines[0].split("=", 1)[1]))
            item["subject"] = lines[1].split("=", 1)[1].strip()
        except (Fail, IndexError, ValueError) as error:
            item["error"] = str(error)
        result.append(item)
    return {"certificates": result, "canRenew": True,
            "note": "Продление выпускает новый сертификат на тот же ключ и субъект сроком на 90 дней."}


def renew_certificates(data):
    renewed = 0
    for tag, cert in tls_files():
        if os.path.isfile(cert["certificateFile"]) and os.path.isfile(cert.get("keyFile", "")):
            subject = openssl("x509", "-noout", "-subject", "-nameopt", "compat", "-in", cert["certificateFile"]).decode().split("=", 1)[1].strip()
            openssl("req", "-x509", "-new", "-key", cert["keyFile"], "-subj", subject, "-days", "90", "-out", cert["certificateFile"])
            renewed += 1
    if not renewed:
        raise Fail("Нет сертификатов с файлами ключей для продления")
    log(f"Продлено сертификатов: {renewed}")
    return {"renewed": renewed}


# --- backups and jobs ---------------------------------------------------------------------------

def archive_bytes():
    with LOCK:
        copy = HOME + "/archive.db"
        source, target = sqlite3.connect(DB), sqlite3.connect(copy)
        source.backup(target); source.close(); target.close()
        buffer = io.BytesIO()
        with zipfile.ZipFile(buffer, "w", zipfile.ZIP_DEFLATED) as archive:
            archive.writestr("metadata.json", json.dumps({"format": "xray-manager-archive", "agentVersion": VERSION, "createdAt": int(time.time()),
                                                          "hostname": os.uname().nodename, "xrayVersion": setting("xrayVersion")}))
            archive.writestr("config.json", json.dumps(load_config(), ensure_ascii=False, indent=2))
            archive.write(copy, "manager.db")
        os.remove(copy)
        return buffer.getvalue()


def create_backup(data=None):
    id = time.strftime("backup-%Y%m%d-%H%M%S-") + uuid.uuid4().hex[:6]
    with open(f"{HOME}/backups/{id}.zip", "wb") as out:
        out.write(archive_bytes())
    log(f"Создана резервная копия {id}")
    return backup_entry(id)


def backup_entry(id):
    path = f"{HOME}/backups/{id}.zip"
    return {"id": id, "createdAt": int(os.path.getmtime(path)), "size": os.path.getsize(path), "location": path}


def backups(data, q):
    items = [backup_entry(n[:-4]) for n in os.listdir(HOME + "/backups") if n.endswith(".zip")]
    return sorted(items, key=lambda b: (os.path.getmtime(b["location"]), b["id"]), reverse=True)


def archive_path(id):
    if not re.fullmatch(r"(backup|staged)-[0-9-]+[0-9a-f]+", id or ""):
        raise Fail("Некорректный идентификатор копии")
    path = f"{HOME}/{'backups' if id.startswith('backup') else 'staged'}/{id}.zip"
    if not os.path.isfile(path):
        raise Fail("Копия не найдена", 404)
    return path


def read_archive(blob):
    # The archive holds exactly config.json and manager.db, with optional metadata.json.
    try:
        with zipfile.ZipFile(io.BytesIO(blob)) as archive:
            names = archive.namelist()
            if len(set(names)) != len(names) or not {"config.json", "manager.db"} <= set(names) <= {"metadata.json", "config.json", "manager.db"}:
                raise Fail("Нужна полная копия Xray Manager (config.json + manager.db)")
            config, database = json.loads(archive.read("config.json")), archive.read("manager.db")
    except (zipfile.BadZipFile, ValueError) as error:
        raise Fail(f"Архив повреждён: {error}")
    validate(config)
    if not database.startswith(b"SQLite format 3\0"):
        raise Fail("manager.db не является базой SQLite")
    return config, database


def stage(blob):
    config, database = read_archive(blob)
    id = time.strftime("staged-%Y%m%d-%H%M%S-") + uuid.uuid4().hex[:6]
    path = f"{HOME}/staged/{id}.zip"
    with open(path, "wb") as out:
        out.write(blob)
    with open(path + ".db", "wb") as out:
        out.write(database)
    try:
        disabled = sqlite3.connect(path + ".db").execute("SELECT count(*) FROM clients WHERE enabled=0").fetchone()[0]
    except sqlite3.Error:
        raise Fail("В manager.db нет таблицы клиентов")
    finally:
        os.remove(path + ".db")
    return {"backupId": id, "targetRevision": revision(load_config()),
            "summary": {"kind": "standalone", "inbounds": len(config.get("inbounds", [])), "disabledClients": disabled,
                        "clients": sum(len((i.get("settings") or {}).get("clients", [])) for i in config.get("inbounds", [])),
                        "warnings": ["Пути Xray, публичный адрес и установленная версия получателя сохраняются."]}}


def restore(data):
    with LOCK:
        with open(archive_path(data.get("backupId")), "rb") as source:
            config, database = read_archive(source.read())
        if data.get("expectedRevision") and data["expectedRevision"] != revision(load_config()):
            raise Fail("Конфигурация получателя изменилась. Проверьте копию заново.", 409)
        safety = create_backup()
        local = {key: setting(key) for key in LOCAL}
        with open(DB + ".restore", "wb") as out:
            out.write(database)
        os.replace(DB + ".restore", DB)
        init_db()
        store(local)
        save_config(config)
        log(f"Восстановлена копия {data['backupId']}")
    return {"safetyBackupId": safety["id"]}


def install(data, update=False):
    version, current = str(data.get("version", "")), setting("xrayVersion")
    if version not in versions()["versions"]:
        raise Fail("Версия недоступна в каталоге выпусков")
    if update != bool(current):
        raise Fail("Xray ещё не установлен" if update else "Xray уже установлен")
    safety = create_backup()["id"] if update else None
    store({"xrayVersion": version, "xrayRunning": True})
    log(f"Установлен Xray {version}")
    return {"version": version, "safetyBackupId": safety}


def geo_update(data):
    files = GEO_FILES if data.get("file") == "all" else [data.get("file")]
    if files[0] not in GEO_FILES:
        raise Fail("Обновление выбранной базы недоступно")
    os.makedirs(setting("geoPath"), exist_ok=True)
    for name in files:
        source = os.path.join(setting("releaseMirror"), name)
        if not os.path.isfile(source):
            raise Fail(f"В каталоге выпусков нет {name}")
        shutil.copyfile(source, os.path.join(setting("geoPath"), name))
    log("Обновлены геобазы: " + ", ".join(files))
    return {"files": list(files)}


JOBS = {"backup": create_backup, "restore": restore, "install": install, "update": lambda d: install(d, True),
        "geoUpdate": geo_update, "certificateRenew": renew_certificates}


def jobs(data, q):
    items = []
    for name in (n for n in os.listdir(HOME + "/jobs") if n.endswith(".json")):
        with open(f"{HOME}/jobs/{name}", encoding="utf-8") as source:
            items.append(json.load(source))
    return sorted(items, key=lambda j: j["createdAt"], reverse=True)[:100]


def run_job(data, q):
    kind = data.get("type")
    if kind not in JOBS:
        raise Fail("Неизвестное задание")
    job = {"id": uuid.uuid4().hex, "type": kind, "status": "running", "progress": 0, "createdAt": int(time.time()),
           **{k: data[k] for k in ("version", "file", "backupId") if k in data}}
    path = f"{HOME}/jobs/{job['id']}.json"
    write_json(path, job)
    try:
        job.update(result=JOBS[kind](data), status="completed", progress=100, message="Операция выполнена")
    except Fail as error:
        job.update(status="failed", message=str(error))
        raise
    except Exception as error:
        job.update(status="failed", message=f"Сбой задания: {error}")
        raise
    finally:
        job["updatedAt"] = int(time.time())
        write_json(path, job)
    return job


# --- routing ------------------------------------------------------------------------------------

ROUTES = [
    ("GET", "capabilities", capabilities), ("GET", "status", status), ("GET", "history", history),
    ("GET", "inbounds", inbounds), ("POST", "inbounds", save_inbound), ("PUT", "inbounds/{id}", save_inbound),
    ("DELETE", "inbounds/{id}", delete_inbound), ("GET", "clients", clients), ("POST", "clients", save_client),
    ("POST", "clients/bulk", bulk_clients), ("POST", "clients/{id}/reset", reset_client), ("PUT", "clients/{id}", save_client),
    ("DELETE", "clients/{id}", delete_client), ("GET", "config", get_config), ("PUT", "config", put_config),
    ("POST", "config/validate", check_config), ("GET", "settings", get_settings), ("PUT", "settings", put_settings),
    ("GET", "subscriptions", lambda d, q: get_settings(d, q, True)), ("PUT", "subscriptions", put_subscriptions),
    ("GET", "backups", backups), ("GET", "jobs", jobs), ("POST", "jobs", run_job), ("GET", "versions", versions),
    ("GET", "logs", logs), ("POST", "service", service), ("POST", "keys", keys), ("GET", "certificates", certificates),
    ("GET", "schema", lambda d, q: schema()), ("POST", "advanced", lambda d, q: advanced(d)), ("POST", "stats/enable", enable_stats),
]
COMPILED = [(m, re.compile(re.sub(r"\{(\w+)}", r"(?P<\1>[^/]+)", p) + "$"), h) for m, p, h in ROUTES]


def dispatch(method, route, data, q):
    for m, pattern, handler in COMPILED:
        match = pattern.match(route)
        if match and m == method:
            return handler(data if isinstance(data, dict) else {}, q, **{k: unquote(v) for k, v in match.groupdict().items()})
    raise Fail("Метод API не найден", 404)


def schema():
    paths = {}
    for method, path, handler in ROUTES:
        paths.setdefault("/" + path, {})[method.lower()] = {"summary": f"{method} {path}"}
    return {"openapi": "3.0.3", "info": {"title": "Xray Manager agent", "version": VERSION}, "paths": paths}


def advanced(data):
    route, method = str(data.get("route", "")).lstrip("/"), str(data.get("method", "GET")).upper()
    if route.split("?")[0] == "advanced" or ".." in route:
        raise Fail("Некорректный путь API")
    path = urlsplit(route)
    return dispatch(method, path.path, data.get("body") or {}, {k: v[0] for k, v in parse_qs(path.query).items()})


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self, status, body, kind="application/json"):
        payload = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def serve(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            token = open(HOME + "/token").read().strip() if os.path.isfile(HOME + "/token") else ""
            if not token or not hmac.compare_digest(self.headers.get("Authorization", ""), "Bearer " + token):
                raise Fail("Неверный токен службы", 401)
            path = urlsplit(self.path)
            route, q = path.path.strip("/"), {k: v[0] for k, v in parse_qs(path.query).items()}
            if self.command == "GET" and route == "v1/backup/export":
                return self.answer(200, archive_bytes(), "application/zip")
            if self.command == "GET" and route.startswith("v1/backup/export/"):
                with open(archive_path(unquote(route.rsplit("/", 1)[1])), "rb") as source:
                    return self.answer(200, source.read(), "application/zip")
            if self.command == "POST" and route == "v1/backup/stage":
                return self.answer(200, {"ok": True, "data": stage(body)})
            self.answer(200, {"ok": True, "data": dispatch(self.command, route, json.loads(body) if body.strip() else {}, q)})
        except Fail as error:
            self.answer(error.status, {"ok": False, "error": {"message": str(error)}})
        except (ValueError, KeyError, TypeError) as error:
            self.answer(400, {"ok": False, "error": {"message": f"Некорректный запрос: {error}"}})
        except Exception as error:
            print("agent:", repr(error), file=sys.stderr)
            self.answer(500, {"ok": False, "error": {"message": f"Внутренняя ошибка службы: {error}"}})

    do_GET = do_POST = do_PUT = do_DELETE = serve

    def log_message(self, *args):
        pass


def main():
    port = int(sys.argv[sys.argv.index("--port") + 1] if "--port" in sys.argv else os.environ.get("XRAY_MANAGER_PORT", 18765))
    for folder in ("", "/jobs", "/backups", "/staged"):
        os.makedirs(HOME + folder, mode=0o700, exist_ok=True)
    init_db()
    load_config()
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    with open(HOME + "/agent.pid", "w") as pid:
        pid.write(str(os.getpid()))
    threading.Thread(target=sampler, daemon=True).start()
    log(f"Служба управления {VERSION} слушает 127.0.0.1:{port}")
    server.serve_forever()


if __name__ == "__main__":
    main()
