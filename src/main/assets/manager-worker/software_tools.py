# Worker part for installed software and its updates; no page operation uses it yet.
