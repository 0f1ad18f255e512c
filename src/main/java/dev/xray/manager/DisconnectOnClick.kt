/*
 * Returns a bound callback that invokes disconnect on the given actions.
 */
package dev.xray.manager

fun disconnectOnClick(actions: ManagerActions): () -> Unit = actions::disconnect
