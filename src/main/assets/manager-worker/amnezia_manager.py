# Worker part for managing AmneziaWG; no page operation uses it yet.
