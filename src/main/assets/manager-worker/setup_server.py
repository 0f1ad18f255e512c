# Worker part for setting up a server (installing Xray and the management agent); no page operation uses it yet.
