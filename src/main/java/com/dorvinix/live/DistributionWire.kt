/*
 * Checks a distribution response against an exact schema and the caller's account, and builds a
 * DistributionPage from it. It also formats minor units as yuan text. Each object level must have
 * exactly the expected keys, and each number must be an integer within range. Any mismatch throws.
 */
package com.dorvinix.live

import java.math.BigDecimal

internal object DistributionWire {
    /**
     * Formats minor units with two decimal places, so 12345 gives ¥123.45 and -5 gives ¥-0.05.
     */
    fun money(minor: Long): String =
        "¥${BigDecimal.valueOf(minor, 2).toPlainString()}"

    private fun obj(
        value: Any?,
        vararg keys: String,
    ): Map<String, Any?> {
        val map = SceneProtocolModels.map(value)
        // Missing and extra keys both fail; key order does not matter.
        require(map.keys == keys.toSet())
        return map
    }

    /**
     * Accepts only Int or Long values, so fractional numbers fail. The default range is zero to
     * one trillion.
     */
    private fun number(value: Any?, min: Long = 0, max: Long = 1_000_000_000_000): Long {
        require(value is Int || value is Long)
        val number = (value as Number).toLong()
        require(number in min..max)
        return number
    }

    fun parse(
        root: Map<String, Any?>,
        account: SceneProtocolAccount,
    ): DistributionPage {
        val outer = obj(
            root,
            "tenantProjectionContractVersion",
            "identity",
            "value",
        )
        // The echoed identity must match the account field for field, and the role must be owner.
        require(
            number(outer["tenantProjectionContractVersion"], 1, 1) == 1L &&
                account.role == "owner" &&
                outer["identity"] == mapOf(
                "tenantId" to account.tenantId,
                "tenantInstanceId" to account.tenantInstanceId,
                "credentialId" to account.credentialId,
                "role" to account.role,
            ),
        )
        val value = obj(
            outer["value"],
            "distributionContractVersion",
            "authorizationId",
            "summary",
            "items",
            "nextBeforeEventId",
        )
        // The echoed authorizationId is compared with a hash of the account's authorization, not
        // with the raw value.
        require(
            number(value["distributionContractVersion"], 1, 1) == 1L &&
                value["authorizationId"] ==
                SceneProtocolModels.hash(account.authorizationId),
        )
        val summary = obj(
            value["summary"],
            "distributorId",
            "currency",
            "commissionMinor",
            "policyRequestId",
            "earnedMinor",
            "reversedMinor",
            "settledMinor",
            "outstandingMinor",
        )
        require(summary["currency"] == "CNY")
        val distributorId = SceneProtocolModels.id(summary["distributorId"])
        SceneProtocolModels.id(summary["policyRequestId"])
        val commission = number(summary["commissionMinor"])
        val earned = number(summary["earnedMinor"])
        val reversed = number(summary["reversedMinor"])
        val settled = number(summary["settledMinor"])
        // Only the outstanding amount may be negative, down to minus one trillion.
        val outstanding = number(summary["outstandingMinor"], -1_000_000_000_000)
        // With earned 1000, reversed 100 and settled 300, outstanding must be exactly 600.
        require(
            reversed <= earned &&
                outstanding == earned - reversed - settled,
        )
        val source = value["items"] as? List<*>
            ?: error("收益流水无效")
        require(source.size <= 20)
        val items = source.map { raw ->
            val entry = obj(raw, "eventId", "kind", "amountMinor", "createdAt")
            val kind = entry["kind"] as? String
                ?: error("流水类型无效")
            require(kind in setOf("sale", "refund", "settlement"))
            DistributionEntry(
                eventId = SceneProtocolModels.id(entry["eventId"]),
                kind = kind,
                amountMinor = number(entry["amountMinor"]),
                createdAt = number(entry["createdAt"], 1, 8_640_000_000_000_000),
            )
        }
        // Duplicate event ids reject the whole page.
        require(items.map(DistributionEntry::eventId).distinct().size == items.size)
        val next = value["nextBeforeEventId"]
            ?.let(SceneProtocolModels::id)
        // A cursor is allowed only on a full page of 20 and must equal the last entry's id, so
        // passing it as before continues after that entry.
        require(
            next == null ||
                (items.size == 20 && next == items.last().eventId),
        )
        return DistributionPage(
            customer = account.tenantName,
            distributorId = distributorId,
            commissionMinor = commission,
            earnedMinor = earned,
            reversedMinor = reversed,
            settledMinor = settled,
            outstandingMinor = outstanding,
            items = items,
            next = next,
        )
    }
}
