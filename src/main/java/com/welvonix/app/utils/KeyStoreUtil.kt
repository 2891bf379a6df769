/*
 * Manages RSA key pairs kept in the Android keystore under caller-given aliases, makes in-memory
 * AES keys, and loads RSA public keys from a bundled PEM resource or from text saved through
 * PreferenceUtil. generateKeyPair combines writeKeyPair, deleteKeyPair and getLocalPrivateKey so
 * that an existing pair is replaced only after a trial pair succeeds. Each keystore method reopens
 * the keystore and turns exceptions into a log entry plus false, null or nothing. The three
 * public-key loaders all pass their text through parsePublicKey.
 */
package com.welvonix.app.utils

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import com.welvonix.app.R
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

object KeyStoreUtil {

    const val USER_RSA_KEY_ALIAS = "hck_rsa_user_key"
    const val RSA_KEY_ALIAS = "hck_rsa_key"

    /**
     * The key comes from the default AES provider with a fresh SecureRandom, so it lives only in
     * memory and is not stored in the keystore; init throws if keySize is not one AES accepts,
     * such as 128 or 256.
     */
    fun generateAesKey(keySize: Int): SecretKey {
        val keyGenerator = KeyGenerator.getInstance("AES").apply {
            init(keySize, SecureRandom())
        }
        return keyGenerator.generateKey()
    }

    /**
     * A keystore error is logged and reported as false, the same as a missing alias.
     */
    fun isKeyPairExists(alias: String): Boolean {
        return try {
            KeyStore.getInstance("AndroidKeyStore")
                .apply { load(null) }
                .containsAlias(alias)
        } catch (e: Exception) {
            Log.e("RSA", "检查密钥存在失败", e)
            false
        }
    }

    /**
     * A missing alias does nothing, and failures are only logged, so callers cannot tell whether
     * the entry was removed.
     */
    fun deleteKeyPair(alias: String) {
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias)
            }
        } catch (e: Exception) {
            Log.e("RSA", "删除密钥失败", e)
        }
    }

    fun generateKeyPair(alias: String, replaceExisting: Boolean = false): Boolean {
        // Without replaceExisting, a private key that is already readable under alias counts as
        // success, and nothing is generated.
        if (!replaceExisting && getLocalPrivateKey(alias) != null) {
            return true
        }
        // A trial pair is written under this alias first, so a keystore that cannot create keys
        // fails before the existing pair is touched; for alias "a" the trial alias is "a_pending".
        val tempAlias = "${alias}_pending"

        // 1. 写入临时密钥（不影响原密钥）
        val tempSuccess = writeKeyPair(tempAlias)
        if (!tempSuccess) {
            Log.e("RSA", "临时密钥生成失败，保留原钥匙 | 别名: $alias")
            return false
        }

        // 2. 删除原密钥
        deleteKeyPair(alias)

        // 3. 生成真密钥 + 验证（不通过最多重试1次）
        var isSuccess = writeKeyPair(alias)
        // The previous pair is already deleted at this point, so if both attempts fail, alias
        // holds no pair and false is returned.
        if (!isSuccess) isSuccess = writeKeyPair(alias) // 重试一次
        // The trial pair is removed only after a successful write.
        if (isSuccess) {
            deleteKeyPair(tempAlias)
        }

        // Success also needs the private key to read back from the keystore, not only that
        // generation did not throw.
        val result = isSuccess && getLocalPrivateKey(alias) != null
        if (result) {
            Log.d("RSA", "✅ Keystore RSA 密钥生成成功 | 别名: $alias")
        } else {
            Log.e("RSA", "❌ Keystore 密钥生成失败 | 别名: $alias")
        }

        return result
    }

    private fun writeKeyPair(alias: String): Boolean {
        return try {
            deleteKeyPair(alias) // 写入前先清理

            val keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore")
            // The keystore limits this key to the listed digest and padding, so ciphers using it
            // must use OAEP with SHA-1.
            val spec = KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setDigests(KeyProperties.DIGEST_SHA1)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setKeySize(2048)
                .build()

            keyPairGenerator.initialize(spec)
            // The returned pair is discarded because the keystore provider persists it under
            // alias.
            keyPairGenerator.generateKeyPair()

            true
        } catch (e: Exception) {
            Log.e("RSA", "写入密钥失败 | 别名: $alias", e)
            false
        }
    }

    /**
     * The public key comes from the certificate stored with the pair; a missing alias, an entry
     * that is not a private-key entry, or an error all give null.
     */
    fun getLocalPublicKey(alias: String): PublicKey? {
        return try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (keyStore.getEntry(alias, null) as? KeyStore.PrivateKeyEntry)
                ?.certificate?.publicKey
        } catch (e: Exception) {
            Log.e("RSA", "获取公钥失败", e)
            null
        }
    }

    fun getLocalPublicKeyBase64(alias: String): String {
        val publicKey = getLocalPublicKey(alias)
        // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, so the END marker
        // starts its own line; with no key the result is an empty string, not null.
        return if (publicKey != null) {
            "-----BEGIN PUBLIC KEY-----\n" + Base64.encodeToString(publicKey.encoded, Base64.DEFAULT) +
                    "-----END PUBLIC KEY-----"
        } else {
            ""
        }
    }

    fun getLocalPrivateKey(alias: String): PrivateKey? {
        return try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (keyStore.getEntry(alias, null) as? KeyStore.PrivateKeyEntry)?.privateKey
        } catch (e: Exception) {
            Log.e("RSA", "获取私钥失败", e)
            null
        }
    }

    /**
     * 从 PEM 原始资源读取公钥
     */
    fun getPemPublicKey(context: Context): PublicKey? {
        // readPemFile is not guarded, so a missing resource throws out of this method instead of
        // returning null.
        val pemContent = readPemFile(context)
        Log.d("RSA", "PemContent: $pemContent")
        return parsePublicKey(pemContent)?.also { Log.d("RSA", "✅ PEM 公钥解析成功") }
            ?: run { Log.e("RSA", "❌ PEM 公钥解析失败"); null }
    }

    /**
     * 从本地保存的服务器公钥（public）解析
     */
    fun getSrvPublicKeyFromPublic(): PublicKey? {
        return parsePublicKey(getSrvPublicKeyLocalFromPublic())?.also { Log.d("RSA", "✅ 服务器 PEM 公钥解析成功") }
            ?: run { Log.e("RSA", "❌ 服务器 PEM 公钥解析失败"); null }
    }

    /**
     * 从本地保存的服务器公钥（private）解析
     */
    fun getSrvPublicKeyFromPrivate(): PublicKey? {
        return parsePublicKey(getSrvPublicKeyLocalFromPrivate())?.also { Log.d("RSA", "✅ 服务器 PEM 公钥解析成功") }
            ?: run { Log.e("RSA", "❌ 服务器 PEM 公钥解析失败"); null }
    }

    /**
     * PEM/Base64 公钥转 PublicKey 对象
     * @param publicKey 原始公钥（PEM格式带头尾 或 纯Base64）
     * @return 解析成功返回 PublicKey，失败返回 null
     */
    fun parsePublicKey(publicKey: String): PublicKey? {
        // Both marker styles are stripped, but the body is always decoded as X.509
        // SubjectPublicKeyInfo, so only that encoding parses; bad Base64 or a wrong structure is
        // logged and gives null.
        return try {
            // 清洗公钥字符串：去掉所有PEM头尾、换行符
            val cleanKey = publicKey
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----BEGIN RSA PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace("-----END RSA PUBLIC KEY-----", "")
                .replace("\n", "")
                .replace("\r", "")

            // Base64解码
            val decodedKey = Base64.decode(cleanKey, Base64.DEFAULT)

            // 使用X509编码规范生成密钥对象
            val keySpec = X509EncodedKeySpec(decodedKey)
            val keyFactory = KeyFactory.getInstance("RSA")

            keyFactory.generatePublic(keySpec)
        } catch (e: Exception) {
            Log.e("RSA", "解析 PEM 公钥失败", e)
            null
        }
    }

    fun readPemFile(context: Context): String {
        val inputStream = context.resources.openRawResource(R.raw.def_public_key) // 使用原始资源
        return inputStream.bufferedReader().use { it.readText() }
    }

    /**
     * The from-public and from-private variants use separate preference keys, so each save, clear
     * and get touches only its own copy.
     */
    fun saveSrvPublicKeyLocalFromPublic(publicKey: String) {
        PreferenceUtil.put("srv_public_key_from_public", publicKey)
    }

    fun saveSrvPublicKeyLocalFromPrivate(publicKey: String) {
        PreferenceUtil.put("srv_public_key_from_private", publicKey)
    }

    fun clearSrvPublicKeyLocalFromPublic() {
        PreferenceUtil.remove("srv_public_key_from_public")
    }

    fun clearSrvPublicKeyLocalFromPrivate() {
        PreferenceUtil.remove("srv_public_key_from_private")
    }

    fun getSrvPublicKeyLocalFromPublic(): String {
        return PreferenceUtil.getString("srv_public_key_from_public", "")
    }

    fun getSrvPublicKeyLocalFromPrivate(): String {
        return PreferenceUtil.getString("srv_public_key_from_private", "")
    }
}
