/*
 * True when the manager state is not flagged as locked.
 */
package dev.xray.manager

internal fun isUnlocked(state: ManagerState): Boolean = !state.locked
