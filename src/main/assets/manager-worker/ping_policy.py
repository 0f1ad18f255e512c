# Worker part for the server's ping (ICMP) policy; no page operation uses it yet.
