/*
 * Records user activity on the model, then schedules the lock timer.
 */
package dev.xray.manager

internal fun userInteractionAndScheduleLock(model: ManagerViewModel) {
    model.userInteraction()
    model.scheduleLock()
}
