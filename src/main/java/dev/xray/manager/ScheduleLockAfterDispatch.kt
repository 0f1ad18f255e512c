/*
 * Asks the view model to schedule the next automatic lock.
 */
package dev.xray.manager

internal fun scheduleLockAfterDispatch(model: ManagerViewModel) {
    model.scheduleLock()
}
