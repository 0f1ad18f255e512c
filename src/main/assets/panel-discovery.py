# Reads where the server's 3x-UI panel listens from its own database, so the app can reach it
# through an SSH tunnel. Run over SSH as root with `python3 -c`, it prints one JSON object
# {port, path, listen, domain, tls, subscriptionBase} or {"error": ...}; exec'd by the remote
# worker as module panel_discovery, it only defines discover().
import json
import os
import sqlite3


def discover():
    # The panel keeps its database in XUI_DB_FOLDER when that is set, as the panel itself does.
    path = os.path.join(os.environ.get("XUI_DB_FOLDER") or "/etc/x-ui", "x-ui.db")
    if not os.path.isfile(path):
        return {"error": "База 3x-UI не найдена: " + path}
    try:
        database = sqlite3.connect("file:" + path + "?mode=ro", uri=True, timeout=10)
        try:
            settings = dict(database.execute("SELECT key, value FROM settings"))
        finally:
            database.close()
    except sqlite3.Error as error:
        return {"error": "Не удалось прочитать базу 3x-UI: " + str(error)}
    value = lambda key, default="": (settings.get(key) or default).strip()
    try:
        port = int(value("webPort", "2053"))
        sub_port = int(value("subPort", "2096"))
    except ValueError:
        return {"error": "Некорректный порт в настройках 3x-UI"}
    base = ""
    if value("subEnable") == "true":
        # Without a subscription domain the links use the address this SSH session reached.
        connection = (os.environ.get("SSH_CONNECTION") or "").split()
        host = value("subDomain") or (connection[2] if len(connection) > 2 else "")
        host = "[" + host + "]" if ":" in host else host
        scheme = "https" if value("subCertFile") and value("subKeyFile") else "http"
        if value("subURI"):
            base = value("subURI").rstrip("/")
        elif host:
            base = "%s://%s:%d/%s" % (scheme, host, sub_port, value("subPath", "/sub/").strip("/"))
    return {
        "port": port,
        "path": value("webBasePath", "/"),
        "listen": value("webListen"),
        "domain": value("webDomain"),
        "tls": bool(value("webCertFile") and value("webKeyFile")),
        "subscriptionBase": base.rstrip("/"),
    }


if __name__ == "__main__":
    print(json.dumps(discover(), ensure_ascii=False))
