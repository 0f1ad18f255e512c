/*
 * Pairs an HTTP-style status, such as 400 or 501, with the message.
 */
package dev.xray.manager

class ApiFailure(val status: Int, message: String) : Exception(message)
