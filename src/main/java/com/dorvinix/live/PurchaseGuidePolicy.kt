/*
 * Checks, parses and fingerprints purchase guide options. read turns an untyped map into options
 * and runs validate on them. fingerprint hashes validated options together with their selection.
 * requireCreation is the gate before an enabled guide is created: it checks the version, the
 * approval and the confirmation rules.
 */
package com.dorvinix.live

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale

object PurchaseGuidePolicy {
    /**
     * Stripped from both ends: ASCII whitespace plus Unicode spaces such as the ideographic space
     * and BOM.
     */
    private val trimChars = ("\t\n\u000B\u000C\r \u3000\uFEFF"
        + "\u00A0\u1680\u2000\u2001\u2002\u2003\u2004\u2005"
        + "\u2006\u2007\u2008\u2009\u200A\u2028\u2029\u202F"
        + "\u205F").toSet()

    fun trim(value: String): String = value.trim { it in trimChars }

    /**
     * Rejects unpaired UTF-16 surrogates: a high surrogate must be followed by a low one, which is
     * then consumed.
     */
    private fun wellFormed(value: String): Boolean {
        var index = 0
        while (index < value.length) {
            val char = value[index++]
            if (Character.isHighSurrogate(char)) {
                if (index >= value.length || !Character.isLowSurrogate(value[index++])) return false
            } else if (Character.isLowSurrogate(char)) return false
        }
        return true
    }

    fun validate(options: PurchaseGuideOptions, requireConfirmation: Boolean = false): PurchaseGuideOptions {
        require(options.keywords.size <= 20) { "最多20个关键词。" }
        for (keyword in options.keywords) {
            // Lengths count UTF-16 units after trimming, so an all-space keyword fails; tab,
            // newline and DEL are refused.
            require(wellFormed(keyword) && keyword.none { it < ' ' || it == '\u007F' } &&
                trim(keyword).length in 1..40) { "关键词须为1–40字符且不含控制字符。" }
        }
        // Duplicates are compared after NFKC and root lowercasing, so fullwidth and ASCII forms of
        // a word collide; the returned options keep the original spelling.
        val normalized = options.keywords.map {
            Normalizer.normalize(trim(it), Normalizer.Form.NFKC).lowercase(Locale.ROOT)
        }
        require(normalized.toSet().size == options.keywords.size) { "关键词归一后重复，请修改。" }
        // Unlike keywords, text may contain tab, newline and carriage return; the limit of 500
        // applies to the untrimmed length.
        require(wellFormed(options.text) && options.text.length <= 500 && options.text.none {
            (it < ' ' && it !in "\t\n\r") || it == '\u007F'
        }) { "回复最多500字符，不能含特殊控制字符。" }
        // Applies only when requested and enabled; text that is only whitespace counts as empty.
        if (requireConfirmation && options.enabled) {
            require(options.confirmed && options.keywords.isNotEmpty() && trim(options.text).isNotEmpty()) {
                "请明确核对本次购买位置回复和关键词。"
            }
        }
        return options
    }

    fun read(input: Map<String, Any?>?): PurchaseGuideOptions {
        if (input == null) return PurchaseGuideOptions()
        // Unknown keys fail before any value is read; a null map yields the disabled defaults.
        require(input.keys.all { it in setOf("enabled", "keywords", "text", "confirmed") }) { "购买引导含未知字段。" }

        // A present key must carry a value of the expected type, even when that value is null.
        fun flag(key: String): Boolean {
            if (!input.containsKey(key)) return false
            val value = input[key]
            require(value is Boolean)
            return value
        }

        val keywords = if (input.containsKey("keywords")) {
            val it = input["keywords"]
            require(it is List<*> && it.all { item -> item is String })
            it.map { item -> item as String }
        } else emptyList()
        val text = if (input.containsKey("text")) {
            val it = input["text"]
            require(it is String)
            it
        } else ""
        // Parsed options get only the basic checks; confirmation is enforced in requireCreation.
        return validate(
            PurchaseGuideOptions(
                enabled = flag("enabled"),
                keywords = keywords,
                text = text,
                confirmed = flag("confirmed")
            )
        )
    }

    fun fingerprint(selection: PurchaseGuideSelection, value: PurchaseGuideOptions): String {
        validate(value)
        val buffer = ByteArrayOutputStream()
        // writeUTF length-prefixes each string, so fields cannot run together; null revisions and
        // a null product id are written as empty strings.
        DataOutputStream(buffer).use { stream ->
            listOf(
                selection.platform,
                selection.scenario,
                selection.scriptId,
                selection.scriptRevision?.toString().orEmpty(),
                selection.productId.orEmpty(),
                selection.productRevision?.toString().orEmpty()
            ).forEach(stream::writeUTF)
            // confirmed is not written, so setting it leaves the digest unchanged.
            stream.writeBoolean(value.enabled)
            stream.writeInt(value.keywords.size)
            value.keywords.forEach(stream::writeUTF)
            stream.writeUTF(value.text)
        }
        return MessageDigest.getInstance("SHA-256").digest(buffer.toByteArray()).joinToString("") {
            "%02x".format(Locale.ROOT, it)
        }
    }

    /**
     * Any Number equal to 1.0 passes, for example 1, 1L or 1.0; the String "1" and null do not.
     */
    fun supported(version: Any?): Boolean =
        (version as? Number)?.toDouble() == 1.0

    fun requireCreation(
        value: PurchaseGuideOptions,
        version: Any?,
        approval: PurchaseGuideApproval?,
        owner: PurchaseGuideOwner,
        selection: PurchaseGuideSelection
    ) {
        val validated = validate(value)
        if (!validated.enabled) return
        require(supported(version)) { "当前服务不支持购买位置引导，请关闭或更新服务。" }
        // A null approval fails, as does any result other than true.
        require(approval?.accepts(owner, selection, validated) == true) {
            "配置或身份已变化，请重新核对购买位置引导。"
        }
        // With confirmed forced to true, only the non-empty keyword and text rules can fail here.
        validate(validated.copy(confirmed = true), true)
    }
}
