/*
 * Finds http and https links in pasted share text and sorts each one into a short link, a /u/
 * anchor address, an unsupported link or an invalid one. parse first finds where each scheme
 * starts. It then cuts each candidate at whitespace, at a delimiter or at the next scheme, and
 * passes the result to classify. visible escapes a raw link so it can be shown safely. The object
 * keeps no mutable state.
 */
package com.dorvinix.live

import java.net.URI
import java.util.Locale

object LiveShareParser {
    const val MAX_INPUT = 16_384
    const val MAX_URL = 2_048
    private const val MAX_LINKS = 8
    private val schemes = Regex("https?://", RegexOption.IGNORE_CASE)
    private val shortPath = Regex("/[A-Za-z0-9_-]{1,128}/?")
    private val anchorPath = Regex("/u/([A-Za-z0-9_-]{1,128})/?")
    private const val DELIMITERS = "<>\"'“”‘’()（）[]【】{}，。！？；、"

    enum class Kind { SHORT_LINK, ANCHOR_HOME, UNSUPPORTED, INVALID }

    data class Candidate(
        val raw: String,
        val kind: Kind,
        val anchorId: String? = null,
    )

    enum class Status { NO_LINK, SINGLE, AMBIGUOUS, TOO_MANY, INPUT_TOO_LONG }

    data class Result(val status: Status, val candidates: List<Candidate>)

    fun parse(input: String): Result {
        if (input.length > MAX_INPUT) return Result(Status.INPUT_TOO_LONG, emptyList())
        /**
         * Taking at most nine matches is enough to tell when the limit of eight is passed, without
         * scanning the rest of the input.
         */
        val starts = schemes.findAll(input).take(9).map { it.range.first }.toList()
        if (starts.size > MAX_LINKS) return Result(Status.TOO_MANY, emptyList())
        val candidates = starts.mapIndexedNotNull { index, start ->
            val limit = starts.getOrNull(index + 1) ?: input.length
            var position = start
            while (position < limit && !input[position].isWhitespace() && input[position] !in DELIMITERS) {
                position++
            }
            val raw = input.substring(start, position).trimEnd('.', ',', '!', '?', ':', ';')
            raw.takeIf(String::isNotEmpty)?.let(::classify)
        }
        /**
         * Two or more candidates always give AMBIGUOUS, even when only one of them is supported.
         */
        val status = when (candidates.size) {
            0 -> Status.NO_LINK
            1 -> Status.SINGLE
            else -> Status.AMBIGUOUS
        }
        return Result(status, candidates.toList())
    }

    private fun classify(raw: String): Candidate {
        // Spaces, non-ASCII characters and backslashes are rejected before URI parsing, so escaped
        // or lookalike text never reaches the host check.
        if (raw.length > MAX_URL || raw.any { it.code < 0x21 || it.code >= 0x7f || it == '\\' }) {
            return Candidate(raw, Kind.INVALID)
        }
        val uri = try { URI(raw) } catch (_: Exception) { return Candidate(raw, Kind.INVALID) }
        val scheme = uri.scheme?.lowercase()
        val host = uri.host?.lowercase() ?: return Candidate(raw, Kind.INVALID)
        if ((scheme != "http" && scheme != "https") || uri.isOpaque || uri.rawUserInfo != null ||
            uri.rawAuthority == null ||
            (uri.port != -1 && !(scheme == "http" && uri.port == 80) && !(scheme == "https" && uri.port == 443))
        ) {
            return Candidate(raw, Kind.INVALID)
        }
        val path = uri.rawPath.orEmpty()
        return when {
            // The short-link path must be one segment of 1 to 128 letters, digits, '_' or '-',
            // with an optional trailing slash.
            host == "v.kuaishou.com" && shortPath.matches(path) ->
                Candidate(raw, Kind.SHORT_LINK)
            host == "live.kuaishou.com" && anchorPath.matchEntire(path) != null ->
                Candidate(raw, Kind.ANCHOR_HOME, anchorPath.matchEntire(path)!!.groupValues[1])
            else -> Candidate(raw, Kind.UNSUPPORTED)
        }
    }

    fun visible(value: String): String = buildString {
        for (character in value) {
            when {
                character == '\\' -> append("\\\\")
                Character.isISOControl(character) ||
                    Character.getType(character) == Character.FORMAT.toInt() ->
                    append(String.format(Locale.ROOT, "\\u%04x", character.code))
                else -> append(character)
            }
        }
    }
}
