/*
 * Checks a panel backup that is an SQLite database before it is used. After
 * VpnBackupCodec.validate, a snapshot of kind "panel" whose first bytes carry the SQLite header is
 * written to a temporary file in the cache directory and opened read-only. It must pass
 * quick_check and contain the inbounds, settings and users tables. Counts of inbounds and clients,
 * plus a warning note, go into a copy of the snapshot's info; other snapshots come back unchanged.
 * The temporary database is deleted in finally, whether the check passes or throws.
 */
package dev.xray.manager

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PanelBackupInspector {
    @Throws(IOException::class, JSONException::class)
    fun inspect(context: Context, snapshot: VpnSnapshot): VpnSnapshot {
        VpnBackupCodec.validate(snapshot)
        // The first 16 bytes are decoded as ISO-8859-1, one char per byte, for the header test;
        // because of the &&, other kinds never reach this decoding.
        val isSqlite = snapshot.kind == "panel" && String(snapshot.bytes.copyOfRange(0, 16), Charsets.ISO_8859_1)
            .startsWith("SQLite format 3")
        if (!isSqlite) return snapshot  // не панельная база
        val temp = File.createTempFile("vpn-check-", "", context.cacheDir)
        return try {
            temp.writeBytes(snapshot.bytes)
            val database = SQLiteDatabase.openDatabase(temp.absolutePath, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS)
            database.use { db ->
                db.rawQuery("PRAGMA quick_check(1)", null).use { cursor ->
                    require(cursor.moveToFirst() && cursor.getString(0) == "ok") { "База копии повреждена" }
                }
                val tables = mutableSetOf<String>()
                // Virtual tables are dropped by matching their CREATE text, so only ordinary
                // tables count toward the required set.
                db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND sql NOT LIKE '%VIRTUAL%'", null).use { cursor ->
                    while (cursor.moveToNext()) tables += cursor.getString(0)
                }
                require(tables.containsAll(listOf("inbounds", "settings", "users"))) { "" }
                // Parsing the text form builds a separate JSONObject, so the puts below leave
                // snapshot.info itself untouched.
                val metadata = JSONObject(snapshot.info.toString())
                metadata.put("inbounds", count(db, "inbounds"))
                // A client table, client_records before clients, is counted directly; otherwise
                // clients are summed from each inbound's settings JSON, e.g. inbounds with 3 and 0
                // clients give 3, and a missing clients array adds 0.
                val clientTable = listOf("client_records", "clients").firstOrNull { tables.contains(it) }
                val clients = if (clientTable != null) count(db, clientTable) else {
                    var total = 0
                    db.rawQuery("SELECT settings FROM inbounds LIMIT 100000", null).use { cursor ->
                        while (cursor.moveToNext()) total += JSONObject(cursor.getString(0)).optJSONArray("clients")?.length() ?: 0
                    }
                    total
                }
                metadata.put("clients", clients)
                // An existing warnings array is reused, else a new one is attached, so the note
                // lands after any earlier warnings.
                val warnings = metadata.optJSONArray("warnings") ?: JSONArray().also { metadata.put("warnings", it) }
                warnings.put("База панели проверена на целостность. Наличие внешних TLS-файлов и совместимость версии проверяются отдельно.")
                snapshot.copy(info = metadata)
            }
        } catch (error: SQLiteException) {
            throw IllegalArgumentException("")
        } finally {
            SQLiteDatabase.deleteDatabase(temp)
        }
    }
    /**
     * The table name is spliced into the SQL; callers here pass only literal names or ones found
     * in sqlite_master.
     */
    private fun count(database: SQLiteDatabase, table: String): Int = database.rawQuery("SELECT count(*) FROM $table", null).use { cursor ->
        cursor.moveToFirst()
        cursor.getInt(0)
    }
}
