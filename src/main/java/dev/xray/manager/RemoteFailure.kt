package dev.xray.manager

/** A failure reported by the remote side; its message is kept as is. */
class RemoteFailure(message: String) : Exception(message)
