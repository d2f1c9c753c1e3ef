/*
 * Keeps purchase guide options as a JSON object under the "purchaseGuide" key of a settings
 * object. Every write is checked by PurchaseGuidePolicy.validate, and every read is parsed by
 * PurchaseGuidePolicy.read. draft and wire build their results on a copyJson copy. wire runs
 * requireCreation, which may throw, before it writes. summary turns any read failure into a
 * fallback label.
 */
package com.dorvinix.live

import org.json.JSONArray
import org.json.JSONObject

internal object PurchaseGuideSettings {

	fun defaults(settings: JSONObject): JSONObject {
		if (!settings.has("purchaseGuide")) put(settings, PurchaseGuideOptions())
		return settings
	}

	/**
	 * An absent key gives default options, while a present value that is not a JSON object fails
	 * require with IllegalArgumentException.
	 */
	fun read(settings: JSONObject) = if (!settings.has("purchaseGuide")) {
		PurchaseGuideOptions()
	} else {
		val raw = settings.opt("purchaseGuide")
		require(raw is JSONObject) { "购买位置引导不是有效配置。" }
		PurchaseGuidePolicy.read(BundleJson.map(raw))
	}

	fun put(settings: JSONObject, value: PurchaseGuideOptions) {
		PurchaseGuidePolicy.validate(value)
		settings.put(
			"purchaseGuide",
			JSONObject()
				.put("enabled", value.enabled)
				.put("keywords", JSONArray(value.keywords))
				.put("text", value.text)
				.put("confirmed", value.confirmed),
		)
	}

	// Copy with the confirmation cleared; an unreadable guide is left as it is.
	fun draft(settings: JSONObject) = copyJson(settings).apply {
		if (has("purchaseGuide")) runCatching {
			put(this, read(this).copy(confirmed = false))
		}
	}

	// Unsupported versions get the guide removed instead of a confirmed copy.
	fun wire(
		settings: JSONObject,
		version: Any?,
		approval: PurchaseGuideApproval?,
		owner: PurchaseGuideOwner,
		selection: PurchaseGuideSelection,
	) = read(settings).let { options ->
		PurchaseGuidePolicy.requireCreation(options, version, approval, owner, selection)
		copyJson(settings).also {
			if (PurchaseGuidePolicy.supported(version)) {
				// confirmed follows enabled, so a disabled guide is saved unconfirmed.
				put(it, options.copy(confirmed = options.enabled))
			} else {
				it.remove("purchaseGuide")
			}
		}
	}

	fun summary(settings: JSONObject) = runCatching {
		read(settings).let {
			when {
				!it.enabled -> "购买位置引导已关闭"
				it.confirmed -> "购买位置引导已确认 · ${it.keywords.size}个关键词"
				else -> "购买位置引导待核对"
			}
		}
	}.getOrDefault("购买位置引导配置待核对")
}
