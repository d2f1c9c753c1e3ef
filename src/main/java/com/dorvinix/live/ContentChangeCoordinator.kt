/*
 * Runs a content change for a live session and keeps local playback held until the server outcome
 * is checked. start writes a pending marker, takes a playback hold, registers the entry and posts
 * the content request to a worker thread. verify re-reads the session for an entry whose outcome
 * is still open. Both hand their result to finish on the main thread, which drops stale results
 * and then either clears the marker and releases the hold, or writes the marker again. Every path
 * that reads entries first calls assertMain, and listeners receive a view after each change.
 */
package com.dorvinix.live

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import org.json.JSONObject

internal object ContentChangeCoordinator {
    /**
     * Per-session state. hold and message change after creation, and only on the main thread.
     */
    private data class Entry(
        val namespace: String,
        val sessionId: String,
        val expectedRevision: Int,
        val lifecycle: ContentChangeLifecycle,
        val base: JSONObject,
        var hold: ContentPlaybackHold? = null,
        var message: String = "正在切换内容，本机声音保持停止。"
    )

    /**
     * Each request runs on a pooled thread; its result is posted back to main so entries is never
     * touched off the main thread.
     */
    private val worker = Executors.newCachedThreadPool()
    private val main = Handler(Looper.getMainLooper())
    private val entries = LinkedHashMap<String, Entry>()
    /**
     * CopyOnWriteArraySet lets a listener unobserve itself during emit without a
     * ConcurrentModificationException, and adding the same lambda instance twice stores it once.
     */
    private val listeners = CopyOnWriteArraySet<(ContentChangeView) -> Unit>()

    private fun key(namespace: String, sessionId: String) = "$namespace:$sessionId"

    // Marker file name derived from the first 12 bytes of the session id's SHA-256 digest.
    private fun markerName(sessionId: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(sessionId.toByteArray(Charsets.UTF_8))
        // 12 bytes give 24 hex characters, so every marker name is "content_change_" followed by
        // 24 characters.
        val digest = bytes.take(12).joinToString("") { "%02x".format(Locale.ROOT, it) }
        return "content_change_$digest"
    }

    fun observe(listener: (ContentChangeView) -> Unit) {
        listeners.add(listener)
    }

    fun unobserve(listener: (ContentChangeView) -> Unit) {
        listeners.remove(listener)
    }

    private fun view(entry: Entry, session: JSONObject? = entry.base) =
        ContentChangeView(entry.namespace, entry.sessionId, entry.lifecycle.phase, entry.message, session?.copyJson())

    private fun emit(entry: Entry, session: JSONObject? = entry.base) {
        val value = view(entry, session)
        // Listeners run synchronously on the calling thread, which is main in every call of emit.
        listeners.forEach { it(value) }
    }

    /**
     * check throws IllegalStateException when called from any other looper or from a thread
     * without one.
     */
    private fun assertMain() = check(Looper.myLooper() == Looper.getMainLooper())

    // Returns the in-memory entry, or rebuilds one from a pending marker left by an unconfirmed change.
    private fun restore(context: Context, profile: ConnectionProfile, sessionId: String): Entry? {
        assertMain()
        // Returns null when the policy is off or the id is blank, so the public queries then
        // report no change and no block.
        if (!LegacySceneAccessPolicy.enabled()) return null
        if (sessionId.isBlank()) return null
        val compositeKey = key(profile.namespace, sessionId)
        entries[compositeKey]?.let { return it }
        val value = LocalStore(context.applicationContext).read(markerName(sessionId), profile)
        // A cleared marker is an empty object, so optBoolean("pending") gives false and nothing is
        // restored.
        if (value.optString("sessionId") != sessionId || !value.optBoolean("pending")) return null
        return Entry(
            profile.namespace,
            sessionId,
            value.optInt("expectedContentRevision", 1),
            ContentChangeLifecycle(true),
            value.optJSONObject("baseSession") ?: JSONObject().put("id", sessionId),
            message = "上次换品结果尚未确认，本机保持停声。请重新读取本场记录后继续。"
        ).also { entries[compositeKey] = it }
    }

    fun current(context: Context, profile: ConnectionProfile, sessionId: String): ContentChangeView? =
        restore(context, profile, sessionId)?.let { view(it) }

    fun blocksPlayback(context: Context, profile: ConnectionProfile, sessionId: String): Boolean =
        restore(context, profile, sessionId)?.lifecycle?.blocksPlayback == true

    fun attachPlayback(context: Context, profile: ConnectionProfile, sessionId: String) {
        // The hold is assigned only when an entry exists and its lifecycle still blocks playback;
        // otherwise nothing happens.
        restore(context, profile, sessionId)?.takeIf { it.lifecycle.blocksPlayback }?.hold =
            PlaybackService.holdForContentChange(sessionId)
    }

    private fun persist(store: LocalStore, profile: ConnectionProfile, entry: Entry) {
        store.write(
            markerName(entry.sessionId),
            JSONObject()
                .put("pending", true)
                .put("sessionId", entry.sessionId)
                .put("expectedContentRevision", entry.expectedRevision)
                .put("baseSession", entry.base),
            profile
        )
    }

    fun start(
        context: Context,
        profile: ConnectionProfile,
        base: JSONObject,
        selection: ContentSelection
    ) {
        LegacySceneAccessPolicy.requireEnabled()
        assertMain()
        val sessionId = base.optString("id")
        // Refuses a second change while an earlier one, in memory or restored from a marker, still
        // blocks playback.
        if (blocksPlayback(context, profile, sessionId))
            throw IllegalArgumentException("已有未完成的换品操作，请先核对本场记录。")
        val lifecycle = ContentChangeLifecycle()
        // The ticket ties the later finish call to this begin.
        val ticket = lifecycle.begin()
        val entry = Entry(
            profile.namespace,
            sessionId,
            selection.expectedContentRevision,
            lifecycle,
            base.copyJson()
        )
        val store = LocalStore(context.applicationContext)
        // The marker is written before the hold, so an interrupted change can later be rebuilt by
        // restore.
        persist(store, profile, entry)
        try {
            entry.hold = PlaybackService.holdForContentChange(sessionId)
        } catch (error: Exception) {
            // If the hold fails, the marker is cleared and the entry is never registered, so no
            // blocking state remains.
            store.write(markerName(sessionId), JSONObject(), profile)
            throw error
        }
        entries[key(profile.namespace, sessionId)] = entry
        emit(entry)
        val body = JSONObject()
            .put("scriptId", selection.scriptId)
            .put("scriptRevision", selection.scriptRevision)
            .put("productRevision", selection.productRevision ?: JSONObject.NULL)
            .put("expectedContentRevision", selection.expectedContentRevision)
        val api = ApiClient(profile)
        worker.execute {
            // runCatching turns a thrown request error into a failed Result, so finish also runs
            // on failure.
            val result = runCatching {
                api.request("/v1/sessions/$sessionId/content", "POST", body)
            }
            main.post { finish(store, profile, entry, ticket, result) }
        }
    }

    fun verify(context: Context, profile: ConnectionProfile, target: String) {
        LegacySceneAccessPolicy.requireEnabled()
        assertMain()
        val activeEntry = restore(context, profile, target) ?: return
        // require throws IllegalArgumentException while the lifecycle does not allow verification,
        // such as while a request is in flight.
        require(activeEntry.lifecycle.mayVerify) { "换品请求仍在执行，请等待完成后再核对。" }
        val ticket = activeEntry.lifecycle.beginVerification()
        activeEntry.message = "正在重新读取本场商品与状态，本机声音保持停止。"
        emit(activeEntry)
        val store = LocalStore(context.applicationContext)
        val api = ApiClient(profile)
        worker.execute {
            val result = runCatching { api.request("/v1/sessions/$target") }
            main.post { finish(store, profile, activeEntry, ticket, result) }
        }
    }

    private fun finish(
        store: LocalStore,
        profile: ConnectionProfile,
        entry: Entry,
        ticket: Long,
        result: Result<JSONObject>
    ) {
        assertMain()
        // Ignores results for an entry that has been removed or replaced since its request was
        // posted.
        if (entries[key(entry.namespace, entry.sessionId)] !== entry) return
        // A reply whose id differs or whose status is outside the four listed values counts as a
        // failure even if the request succeeded.
        val session = result.getOrNull()?.takeIf {
            it.optString("id") == entry.sessionId &&
                it.optString("status") in listOf("ready", "paused", "running", "stopped")
        }
        val confirmed = entry.lifecycle.finish(ticket, session != null)
        // When lifecycle.finish rejects the ticket, the result is dropped without touching the
        // marker or message.
        if (!confirmed) return
        if (session != null) {
            val confirmedRevision = session.optInt("contentRevision", 1)
            // With expected revision 3, a reply of 4 counts as new content and a reply of 3 does
            // not; a missing contentRevision reads as 1.
            val newContent = confirmedRevision > entry.expectedRevision
            // Local selections are reset only when the store's current namespace and session are
            // the ones being changed.
            if (
                newContent &&
                store.profile().namespace == profile.namespace &&
                store.sessionId == entry.sessionId
            ) {
                store.write("selected_audio", JSONObject(), profile)
                session.optJSONObject("scriptSnapshot")?.let { script ->
                    store.selectedScript = script.optString("id")
                    store.platform = script.optString("platform")
                    store.scenario = script.optString("scenario")
                }
            }
            store.write(markerName(entry.sessionId), JSONObject(), profile)
            entry.message = if (newContent)
                "已核对新内容，旧队列和音频已清除；请核对当前商品后手动继续。"
            else
                "已核对服务记录，本机声音保持停止；请核对当前内容后手动继续。"
            // The entry is removed before the hold is finished, and the marker is already cleared,
            // so restore later finds nothing and playback is not blocked.
            entries.remove(key(entry.namespace, entry.sessionId))
            PlaybackService.finishContentChange(
                entry.hold,
                newContent,
                session.optString("status")
            )
            emit(entry, session)
        } else {
            // The failure text comes from FeedbackPolicy when the request threw, and from the
            // fixed fallback when the reply failed validation.
            val reason = result.exceptionOrNull()
                ?.let { FeedbackPolicy.failure(it) }
                ?.message
                ?: "服务返回状态无法核验。"
            entry.message = "换品结果尚未确认。$reason 本机保持停声，请重新核对本场记录。"
            // The marker is written again and the entry stays registered, so verify can retry.
            persist(store, profile, entry)
            emit(entry)
        }
    }
}
