/*
 * Exception carrying a message for a failed panel login.
 */
package dev.xray.manager

class PanelLoginFailure(message: String) : Exception(message)
