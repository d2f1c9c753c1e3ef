/*
 * Checks a credit service's live-link resolution reply against the link the user entered and turns
 * it into a LiveLinkResolution. protocol picks resolution version 1 or 2 from the capabilities
 * map, and that number is then passed to parse. parse first reads the response body through
 * CreditV3Response.value. It then re-parses the reported URL with LiveShareLink and requires the
 * kind, identifier, redirect count and resolution state to agree with each other and with the
 * input. Any mismatch ends in a require or error exception rather than a partial result.
 */
package com.dorvinix.live

import java.net.URI

object LiveLinkResolutionWire {
  /**
   * A missing key means version 1. Otherwise the list must hold 1 to 8 distinct integers, each in
   * 1..100, and must include 1. For example, [1, 2] gives 2 and [1, 5] gives 1.
   */
  fun protocol(caps: Map<String, Any?>): Int {
    if (!caps.containsKey("liveLinkResolutionVersions")) return 1
    val supported = (caps["liveLinkResolutionVersions"] as? List<*>)?.map {
      require(it is Int || it is Long)
      (it as Number).toLong()
    } ?: error("解析协议无法核对。")
    require(supported.size in 1..8 && supported.all { it in 1..100 } && supported.distinct().size == supported.size && 1L in supported)
    return if (2L in supported) 2 else 1
  }
  /**
   * Scheme and host are compared ignoring case, while raw path and raw query must match exactly;
   * port and fragment are not compared.
   */
  private fun sameAddress(left: String, right: String) = URI(left).let { a ->
    val b = URI(right); a.scheme.equals(b.scheme, true) && a.host.equals(b.host, true) && a.rawPath == b.rawPath && a.rawQuery == b.rawQuery
  }
  fun parse(root: Map<String, Any?>, account: CreditInstanceAccount, input: LiveShareLink.Candidate, version: Int = 1): LiveLinkResolution {
    require(version in 1..2)
    val response = CreditV3Response.value(root, account)
    // The reply must carry exactly these keys, no more and no fewer; version 2 adds the source
    // fields.
    val allowedKeys = setOf(
      "liveLinkResolutionContractVersion", "platform", "url", "kind", "identifier", "redirectCount", "resolution",
      "accountVerified", "roomVerified", "eventsVerified", "audienceAudioVerified",
    ) + if (version == 2) setOf("identifierSource", "sourceUrl") else emptySet()
    require(response.keys == allowedKeys &&
      InstanceLiveCheckProjection.exact(response["liveLinkResolutionContractVersion"], version.toLong()))
    // 账号与直播资格字段必须为 false。
    listOf("accountVerified", "roomVerified", "eventsVerified", "audienceAudioVerified")
      .forEach { require(response[it] == false) }
    require(response["platform"] == input.platform)
    val parsedUrl = response["url"] as? String ?: error("解析地址缺失。")
    val parsed = (LiveShareLink.parse(parsedUrl, input.platform) as? LiveShareLink.Result.Recognized)?.candidate ?: error("解析地址无法核对。")
    require(parsed.url == parsedUrl && URI(parsedUrl).rawFragment == null)
    val wireKind = when (parsed.kind) {
      LiveShareLink.Kind.ROOM_CANDIDATE -> "room_candidate"
      LiveShareLink.Kind.SHARE_LINK -> "share_link"
      LiveShareLink.Kind.ANCHOR_ENTRY -> "anchor_entry"
      LiveShareLink.Kind.MOBILE_ENTRY -> "mobile_entry"
    }
    require(response["kind"] == wireKind && response["identifier"] == parsed.identifier)
    val count = response["redirectCount"].let { require(it is Int || it is Long); (it as Number).toLong() }
    require(count in 0..3)
    val resolution = response["resolution"] as? String ?: error("解析状态缺失。")
    // Share links always need conversion; Douyin mobile entries need it only under version 2.
    val needsConversion = input.kind == LiveShareLink.Kind.SHARE_LINK ||
      (version == 2 && input.platform == "douyin" && input.kind == LiveShareLink.Kind.MOBILE_ENTRY)
    val observedSource: String
    if (version == 2) {
      observedSource = response["identifierSource"] as? String ?: error("解析来源缺失。")
      val sourceUrl = response["sourceUrl"] as? String ?: error("来源地址缺失。")
      val source = (LiveShareLink.parse(sourceUrl, input.platform) as? LiveShareLink.Result.Recognized)?.candidate ?: error("解析来源无法核对。")
      require(source.url == sourceUrl && URI(sourceUrl).rawFragment == null)
      // With no redirects, the source must be the input address itself.
      if (count == 0L) require(sameAddress(sourceUrl, input.url))
      if (resolution == "converted") {
        require(needsConversion && input.platform == "douyin" &&
          source.kind in setOf(LiveShareLink.Kind.SHARE_LINK, LiveShareLink.Kind.MOBILE_ENTRY) &&
          observedSource in setOf("url", "page", "reflow") &&
          parsed.kind == LiveShareLink.Kind.ROOM_CANDIDATE &&
          parsed.identifier?.matches(Regex("[0-9]{6,32}")) == true)
      } else require(sourceUrl == parsedUrl && observedSource == if (resolution == "unresolved") "none" else "url")
    } else observedSource = "url"
    // One of four outcomes must hold. For example, format_only needs zero redirects, a non-share
    // input, and the same kind, identifier and address as the input.
    val accepted = (resolution == "converted" && version == 2) ||
      (resolution == "unresolved" && needsConversion &&
        (parsed.kind == LiveShareLink.Kind.SHARE_LINK ||
          (version == 2 && parsed.kind == LiveShareLink.Kind.MOBILE_ENTRY))) ||
      (resolution == "redirected" && count > 0 && needsConversion && parsed.kind != LiveShareLink.Kind.SHARE_LINK) ||
      (resolution == "format_only" && count == 0L && input.kind != LiveShareLink.Kind.SHARE_LINK &&
        parsed.kind == input.kind && parsed.identifier == input.identifier && sameAddress(parsedUrl, input.url))
    require(accepted)
    // count was checked to be in 0..3, so toInt keeps its value.
    return LiveLinkResolution(parsed, resolution, count.toInt(), observedSource)
  }
}
