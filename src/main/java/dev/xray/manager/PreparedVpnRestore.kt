/*
 * Pairs a restore target with its snapshot and preview, and before restoring checks that neither
 * target nor snapshot fingerprint changed, then that the snapshot suits kind.
 */
package dev.xray.manager

import java.io.IOException
import java.security.NoSuchAlgorithmException
import org.json.JSONObject

data class PreparedVpnRestore(val target: ServerProfile, val snapshot: VpnSnapshot, val preview: JSONObject) {
    /**
     * Declared in the body, so equals ignores it and copy recomputes it.
     */
    val snapshotHash = snapshot.fingerprint()
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun assertTarget(current: ServerProfile?, kind: String) {
        require(current == target) { "Получатель изменился. Заново откройте и проверьте копию." }
        require(snapshot.fingerprint() == snapshotHash) { "Копия изменилась после проверки" }
        VpnBackupCodec.assertCompatible(snapshot, kind)
    }
}
