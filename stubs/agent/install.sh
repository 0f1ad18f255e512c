#!/bin/sh
# Installer of the Xray Manager agent stand-in (stubs/agent), packed with agent.py into the app's
# server.zip as server/install.sh. The app runs it as root with no arguments after unzipping
# (installAgent, updateAgent). It puts the agent in /usr/local/lib/xray-manager, writes the token
# the app reads unless one is there, stops a running agent and starts the new one detached on
# 127.0.0.1:${XRAY_MANAGER_PORT:-18765}.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
lib=/usr/local/lib/xray-manager
state=/var/lib/xray-manager
port=${XRAY_MANAGER_PORT:-18765}
command -v python3 >/dev/null || { echo "На сервере нужен Python 3" >&2; exit 1; }
mkdir -p "$lib"
mkdir -p -m 700 "$state"
install -m 0755 "$here/agent.py" "$lib/agent.py"
if [ ! -s "$state/token" ]; then
    (umask 077; python3 -c 'import secrets; print(secrets.token_urlsafe(32))' > "$state/token")
fi
# An update replaces the running agent: it is stopped only when the pid file names our process.
if [ -f "$state/agent.pid" ]; then
    pid=$(cat "$state/agent.pid")
    if grep -q "xray-manager/agent.py" "/proc/$pid/cmdline" 2>/dev/null; then
        kill "$pid"
        i=0
        while kill -0 "$pid" 2>/dev/null && [ $i -lt 50 ]; do sleep 0.1; i=$((i + 1)); done
    fi
fi
# Detached from the SSH session, with every stream redirected, so the install command returns.
nohup setsid python3 "$lib/agent.py" --port "$port" >>"$state/agent.log" 2>&1 </dev/null &
i=0
until python3 -c "import socket, sys; socket.create_connection(('127.0.0.1', int(sys.argv[1])), 1).close()" "$port" 2>/dev/null; do
    i=$((i + 1))
    if [ $i -ge 50 ]; then echo "Служба управления не запустилась, см. $state/agent.log" >&2; exit 1; fi
    sleep 0.2
done
echo "Служба управления запущена на 127.0.0.1:$port"
