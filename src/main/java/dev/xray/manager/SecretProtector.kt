/*
 * Declares a pair of byte-array transforms: seal protects secret bytes, and open turns sealed
 * bytes back into the original.
 */
package dev.xray.manager

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** Seals and opens secret bytes. */
interface SecretProtector {
    @Throws(
        InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class,
    )
    fun seal(bytes: ByteArray): ByteArray

    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
        BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class,
    )
    /**
     * Beyond what seal declares, open also declares InvalidAlgorithmParameterException.
     */
    fun open(bytes: ByteArray): ByteArray
}
