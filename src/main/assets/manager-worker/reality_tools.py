# Worker part for REALITY settings (keys and targets); no page operation uses it yet.
