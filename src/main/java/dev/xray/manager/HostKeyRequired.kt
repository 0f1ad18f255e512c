package dev.xray.manager

// Отпечаток SSH-сервера требует подтверждения пользователем.
class HostKeyRequired(val prompt: HostKeyPrompt) : Exception("Проверьте отпечаток SSH-сервера")
