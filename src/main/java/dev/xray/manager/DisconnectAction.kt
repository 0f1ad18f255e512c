/*
 * Returns actions.disconnect as a bound, no-argument callback without calling it.
 */
package dev.xray.manager

fun disconnectAction(actions: ManagerActions): () -> Unit = actions::disconnect
