# The unified interface's worker, run over SSH by UnifiedSession after the embedded module sources
# and discover. It reads one JSON request a line on stdin and answers each with one JSON line that
# carries "ok"; the first line is connect's handshake.
import json
import os
import socket
import sys
import types


def load(name, source):
    module = types.ModuleType(name)
    module.discover = discover
    exec(source, module.__dict__)
    return module


server_manager = load('server_manager', server_source)
operations = {
    'panelConnect': server_manager.panel_connect,
    'panelResetPassword': server_manager.panel_reset_password,
    'panelRemove': server_manager.panel_remove,
}


def listening(port):
    try:
        socket.create_connection(('127.0.0.1', int(port)), 3).close()
        return True
    except (OSError, ValueError):
        return False


# Tells the page what the server has: the panel (found by discover or given by the profile), whether
# the given panel login works, and whether the management agent is installed and answering.
def handshake(state, request):
    state['panel'] = server_manager.find_panel(request)
    reply = {
        'panel': state['panel'],
        'mode': 'panel' if state['panel'] else 'server',
        'agent': os.path.isfile('/var/lib/xray-manager/token') and listening(request.get('helperPort') or 18765),
    }
    if state['panel'] and (request.get('panelToken') or request.get('panelUser')):
        # A failed panel login leaves SSH connected, so the page can retry it with panelConnect.
        try:
            reply.update(server_manager.panel_connect(state, request))
        except Exception as error:
            reply['panelError'] = str(error)
    return reply


def main():
    state = {}
    first = True
    while True:
        line = sys.stdin.readline()
        if not line:
            break
        try:
            request = json.loads(line)
            if first:
                reply = handshake(state, request)
            elif request.get('op') in operations:
                reply = operations[request['op']](state, request)
            else:
                raise ValueError('Неизвестная операция: %s' % request.get('op'))
            reply['ok'] = True
        except Exception as error:
            reply = {'ok': False, 'error': str(error) or type(error).__name__}
        first = False
        sys.stdout.write(json.dumps(reply) + '\n')
        sys.stdout.flush()


main()
