/*
 * Runs the given operation at once on the caller's thread.
 */
package dev.xray.manager

internal fun invokeOperation(operation: () -> Unit) {
    operation()
}
