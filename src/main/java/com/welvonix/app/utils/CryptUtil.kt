/*
 * Hybrid encryption. encryptData gets a fresh AES key from KeyStoreUtil, encrypts the text with
 * AES-GCM under a random 12-byte nonce, wraps the AES key with RSA-OAEP, and Base64-encodes
 * wrappedKey + nonce + ciphertext. decryptData reverses this: it slices the decoded bytes at fixed
 * offsets 256 and 268, unwraps the AES key with the RSA private key, and runs GCM decryption,
 * which also checks the 128-bit tag. The two sides line up only with a 2048-bit RSA key, since
 * that yields exactly the 256-byte wrapped key the slicing expects.
 */
package com.welvonix.app.utils

import android.util.Base64
import android.util.Log
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptUtil {
    private const val AES_KEY_SIZE = 256 // 256-bit AES key

    /**
     * With SHA-1 OAEP and a 2048-bit key, at most 214 bytes can be encrypted, so the 32-byte AES
     * key fits.
     */
    private const val RSA_ALGORITHM = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding"
    private const val GCM_NONCE_LENGTH = 12 // 12 bytes for GCM
    private const val GCM_TAG_LENGTH = 128 // GCM tag length in bits

    /**
     * RSA Encryption/Decryption
     */
    fun rsaEncrypt(data: ByteArray, publicKey: PublicKey): ByteArray {
        val cipher = Cipher.getInstance(RSA_ALGORITHM)
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        return cipher.doFinal(data)
    }

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun rsaDecrypt(data: ByteArray, privateKey: PrivateKey): ByteArray {
        val cipher = Cipher.getInstance(RSA_ALGORITHM)
        cipher.init(Cipher.DECRYPT_MODE, privateKey)
        return cipher.doFinal(data)
    }

    /**
     * AES-GCM Encryption/Decryption
     */
    private fun aesGcmEncrypt(plainText: String, aesKey: SecretKey): Pair<ByteArray, ByteArray> {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A new random nonce is drawn on every call, and the key is also new each time, so no key
        // and nonce pair is reused.
        val nonce = ByteArray(GCM_NONCE_LENGTH).apply { SecureRandom().nextBytes(this) }
        val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH, nonce)
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, gcmSpec)
        // Kotlin's toByteArray defaults to UTF-8. The returned bytes already end with the 16-byte
        // GCM tag, so their length is the plaintext byte count plus 16.
        val encryptedBytes = cipher.doFinal(plainText.toByteArray())
        return Pair(nonce, encryptedBytes)
    }
    fun encryptData(plainText: String, publicKey: PublicKey): String {
        val plainTextSize = plainText.toByteArray(Charsets.UTF_8).size
        Log.d("CryptUtil", "plainText size: $plainTextSize")

        // Generate AES key and encrypt plainText
        val aesKey = KeyStoreUtil.generateAesKey(AES_KEY_SIZE)
        Log.d("CryptUtil", "AES Key size: ${aesKey.encoded.size}")

        val encryptedAesKey = rsaEncrypt(aesKey.encoded, publicKey)
        Log.d("CryptUtil", "Encrypted AES Key size: ${encryptedAesKey.size}")
        Log.d("CryptUtil", "Generated AES Key: ${Base64.encodeToString(encryptedAesKey, Base64.NO_WRAP)}")

        val (nonce, encryptedPayload) = aesGcmEncrypt(plainText, aesKey)
        Log.d("CryptUtil", "nonce size: ${nonce.size}")
        Log.d("CryptUtil", "nonce: ${Base64.encodeToString(nonce, Base64.NO_WRAP)}")
        Log.d("CryptUtil", "encryptedPayload size: ${encryptedPayload.size}")
        Log.d("CryptUtil", "encryptedPayload: ${Base64.encodeToString(encryptedPayload, Base64.NO_WRAP)}")

        // Example: 100 bytes of text with a 2048-bit key gives 256 + 12 + 116 = 384 bytes before
        // Base64.
        val payloadData = encryptedAesKey + nonce + encryptedPayload
        Log.d("CryptUtil", "payloadData size: ${payloadData.size}")

        return Base64.encodeToString(payloadData, Base64.NO_WRAP)
    }


    /**
     * Decrypt Data
     */
    fun decryptData(payload: String, privateKey: PrivateKey): String {
        val payloadBytes = Base64.decode(payload, Base64.NO_WRAP)
        Log.d("CryptUtil", "Total payload size: ${payloadBytes.size}")

        // A decoded payload shorter than 268 bytes makes these fixed-range slices throw before any
        // decryption starts.
        val encryptedAesKey = payloadBytes.sliceArray(0 until 256) // 256 bytes for RSA encrypted key
        Log.d("CryptUtil", "encryptedAesKey size: ${encryptedAesKey.size}")
        Log.d("CryptUtil", "Generated AES Key: ${Base64.encodeToString(encryptedAesKey, Base64.NO_WRAP)}")

        val nonce = payloadBytes.sliceArray(256 until 268) // 12 bytes for GCM nonce
        Log.d("CryptUtil", "nonce size: ${nonce.size}")

        val encryptedPayload = payloadBytes.sliceArray(268 until payloadBytes.size) // Remaining bytes
        Log.d("CryptUtil", "encryptedPayload size: ${encryptedPayload.size}")

        val aesKey = rsaDecrypt(encryptedAesKey, privateKey)
        val secretKey = SecretKeySpec(aesKey, "AES")

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH, nonce)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)

        // doFinal verifies the GCM tag and throws AEADBadTagException if the key, nonce or
        // ciphertext was altered.
        val decryptedData = cipher.doFinal(encryptedPayload)
        // Kotlin's String(ByteArray) decodes as UTF-8, which matches the encoding used in
        // aesGcmEncrypt.
        return String(decryptedData)
    }

}
