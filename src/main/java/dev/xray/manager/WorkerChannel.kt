package dev.xray.manager

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.Closeable

import org.json.JSONObject

class WorkerChannel(
    private val reader: BufferedReader,
    private val writer: BufferedWriter,
    private val closeChannel: () -> Unit
) : Closeable {
    /**
     * Serialized so each request line gets its own reply line; concurrent callers would interleave
     * writes and take each other's replies.
     */
    @Synchronized
    fun exchange(value: JSONObject): JSONObject {
        writer.write(value.toString())
        writer.newLine()
        writer.flush()
        val line = StringBuilder()
        var tooLong = false
        while (true) {
            val code = reader.read()
            if (code < 0) throw RemoteFailure("SSH-соединение закрыто. Подключитесь к серверу заново.")
            if (code == '\n'.code) break
            // Upper bound on the length of a single response line; the rest of a longer line is
            // read to its end and dropped, so the next request gets its own reply.
            if (line.length >= 8000000) tooLong = true else line.append(code.toChar())
        }
        if (tooLong) throw RemoteFailure("Ответ сервера превышает допустимый размер")
        val response = JSONObject(line.toString())
        // A reply without a true "ok" field counts as failure.
        if (!response.optBoolean("ok")) throw RemoteFailure(response.optString("error", "Сервер отклонил операцию"))
        return response
    }

    override fun close() {
        runCatching { closeChannel() }
    }
}
