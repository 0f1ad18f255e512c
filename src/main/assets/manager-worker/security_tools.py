# Worker part for the server's security tools (firewall, SSH access); no page operation uses it yet.
