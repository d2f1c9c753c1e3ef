/*
 * Parses a nested map of tenant branding and checks it against fixed key whitelists, a contract
 * version of 1, and an identity block that must equal the given account. It then re-encodes the
 * three branding texts in a fixed canonical form and requires that hash to equal the supplied
 * revision. Any mismatch throws instead of returning partial data.
 */
package com.dorvinix.live

// 按显式白名单解析客户品牌只读资料。
object TenantBrandingWire {
    fun parse(root: Map<String, Any?>, account: CreditInstanceAccount): TenantBranding {
        fun map(value: Any?) = GeneralizationDemoModels.map(value)
        // Only an Int or Long equal to 1 passes, so 1.0 or "1" is rejected.
        fun one(value: Any?) = (value is Int || value is Long) && (value as Number).toLong() == 1L
        fun text(value: Any?, max: Int, empty: Boolean = false): String {
            return (value as? String)?.takeIf {
                // Rejects leading or trailing whitespace, control characters, DEL and
                // bidirectional override or isolate marks. Empty text passes only when allowed,
                // and length counts UTF-16 units.
                it.length <= max &&
                    (empty || it.isNotEmpty()) &&
                    it.trim() == it &&
                    ServiceToolsModels.validUnicode(it) &&
                    it.all{ c -> c >= ' ' && c != '\u007F' && c !in '\u202A'..'\u202E' && c !in '\u2066'..'\u2069' }
            } ?: throw IllegalArgumentException("客户品牌文字无效。")
        }
        require(root.keys == setOf("tenantProjectionContractVersion", "identity", "value") &&
            one(root["tenantProjectionContractVersion"]))
        require(map(root["identity"]) == mapOf("tenantId" to account.tenantId, "tenantInstanceId" to account.tenantInstanceId,
            "credentialId" to account.credentialId, "role" to account.role)) { "客户品牌身份已变化。" }
        val value = map(root["value"])
        require(value.keys == setOf("brandingContractVersion", "revision", "branding", "logoAsset", "independentPackage") &&
            one(value["brandingContractVersion"]) && value["logoAsset"] == "kirin-gold" && value["independentPackage"] == false)
        val branding = map(value["branding"])
        require(branding.keys == setOf("displayName", "tagline", "accentColor"))
        val name = text(branding["displayName"], 40)
        val tagline = text(branding["tagline"], 120, true)
        val color = text(branding["accentColor"], 7)
        // Only uppercase hex passes, so "#a1b2c3" fails.
        require(color.matches(Regex("#[A-F0-9]{6}")))
        val revision = value["revision"] as? String ?: error("品牌摘要无效。")
        // The hash covers these exact bytes, so changing the prefix string or the key order in
        // this map would make every stored revision mismatch.
        val canonical = ServiceToolsJson.encode(listOf("kirin-tenant-branding-1", linkedMapOf(
            "displayName" to name, "tagline" to tagline, "accentColor" to color
        ))).toByteArray(Charsets.UTF_8)
        require(revision == LiveCheckPolicy.hash(canonical)) { "品牌资料与摘要不匹配。" }
        return TenantBranding(name, tagline, color, revision)
    }
}
