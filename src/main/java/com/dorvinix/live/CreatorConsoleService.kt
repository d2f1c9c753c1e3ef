/*
 * Pairs one client from the same app with the broker's lease over Messenger. A HELLO that attaches
 * the lease makes that client the only peer; after that, CHECK, capture and comment messages are
 * accepted only with the same token and reply binder. A 500 ms main-thread poll and preference
 * changes drive respond, which reports the identity gate's state and starts at most one background
 * account read at a time. When the client dies, shared broker state is cleared and profile files
 * are wiped off the main thread; only then is the lease released.
 */
package com.dorvinix.live

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.RemoteException
import android.os.SystemClock
import java.io.File
import java.util.concurrent.Executors

class CreatorConsoleService : Service() {
    private var token: String? = null
    private var binder: IBinder? = null
    private var remote: Messenger? = null
    private var death: IBinder.DeathRecipient? = null
    private var preferences: SharedPreferences.OnSharedPreferenceChangeListener? = null
    private var identity: CreatorConsoleIdentityGate? = null
    private var reader: LiveCheckTransport? = null
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()

    private val incoming = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(message: Message) {
            // Messages from any other uid are dropped without even a CLOSE reply.
            if (message.sendingUid != Process.myUid()) return
            val value = message.data.getString("lease") ?: return
            val reply = message.replyTo ?: return
            if (message.what == HELLO) {
                // Only the first client to attach the lease is paired; attach fails for a wrong,
                // revoked, expired or already attached token, and such callers get CLOSE.
                if (remote == null && CreatorConsoleBroker.lease.attach(value)) {
                    token = value
                    remote = reply
                    binder = reply.binder
                    identity = CreatorConsoleIdentityGate(SystemClock::elapsedRealtime)
                    // The death callback is posted to the main handler, so cleanup runs on the
                    // same thread as message handling and respond.
                    val recipient = IBinder.DeathRecipient { main.post { died(value) } }
                    death = recipient
                    try {
                        reply.binder.linkToDeath(recipient, 0)
                    } catch (_: Exception) {
                        // If the client binder is already dead, linkToDeath throws, so the pairing
                        // is torn down at once.
                        died(value); return
                    }
                    respond()
                    main.post(watch)
                } else {
                    send(reply, CLOSE, value)
                }
                return
            }
            // Later messages must carry the paired token and come through the same reply binder; a
            // matching lease sent through another Messenger is refused.
            if (value != token || reply.binder != binder) {
                send(reply, CLOSE, value)
                return
            }
            if (message.what == CHECK) { respond(); return }
            if (message.what == CAPTURE_BEGIN || message.what == COMMENTS) {
                val target = CreatorConsoleBroker.commentTarget
                try {
                    // The target must be current, its account must match the gate's identity, and
                    // the lease must still be valid. A false check throws into the catch, which
                    // stops capture and sends CLOSE.
                    check(
                        target?.current() == true &&
                            identity?.matches(target.account) == true &&
                            CreatorConsoleBroker.lease.valid(value)
                    )
                    if (message.what == CAPTURE_BEGIN) {
                        target.begin(
                            message.data.getString("capture").orEmpty(),
                            message.data.getString("origin").orEmpty(),
                            message.data.getString("room").orEmpty()
                        ) {
                            // The readiness callback may run later, so every condition is checked
                            // again before CAPTURE_READY is sent, including that the broker still
                            // holds this same target object.
                            if (token == value && reply.binder == binder &&
                                CreatorConsoleBroker.commentTarget === target &&
                                target.current() &&
                                identity?.matches(target.account) == true &&
                                CreatorConsoleBroker.lease.valid(value)
                            ) {
                                send(reply, CAPTURE_READY, value)
                            } else {
                                target.stop()
                                send(reply, CLOSE, value)
                            }
                        }
                    } else {
                        target.accept(
                            CreatorCommentBatch.decode(message.data.getString("comments").orEmpty())
                        )
                    }
                } catch (_: Exception) {
                    // Any exception from the check, begin, decode or accept stops the target and
                    // closes this client.
                    target?.stop()
                    send(reply, CLOSE, value)
                }
                return
            }
            // CAPTURE_STOP needs only the token and binder match above; unknown message codes are
            // ignored.
            if (message.what == CAPTURE_STOP) CreatorConsoleBroker.commentTarget?.stop()
        }
    })

    /**
     * Re-posts itself every 500 ms while a client is paired; died and onDestroy remove it.
     */
    private val watch = object : Runnable {
        override fun run() {
            if (remote != null) {
                respond()
                main.postDelayed(this, 500)
            }
        }
    }

    /**
     * Every reply carries the lease and a commentTarget flag computed at send time. A
     * RemoteException from a gone client is ignored; the death recipient deals with that client.
     */
    private fun send(target: Messenger, what: Int, value: String, document: String? = null) {
        try {
            target.send(Message.obtain(null, what).apply {
                data = Bundle().apply {
                    putString("lease", value)
                    putString("document", document)
                    val target = CreatorConsoleBroker.commentTarget
                    putBoolean(
                        "commentTarget",
                        target?.current() == true && identity?.matches(target.account) == true
                    )
                }
            })
        } catch (_: RemoteException) {
        }
    }

    private fun respond() {
        val value = token ?: return
        val target = remote ?: return
        val gate = identity ?: return
        // A lapsed lease closes the gate before anything is sent, so the client receives CLOSE
        // rather than ALLOW.
        if (!CreatorConsoleBroker.lease.valid(value)) gate.close()
        // The gate also closes when the comment target is no longer current, or when a READY
        // gate's account differs from the target's account.
        CreatorConsoleBroker.commentTarget?.let { target ->
            if (!target.current() ||
                gate.state() == CreatorConsoleIdentityGate.State.READY &&
                !gate.matches(target.account)
            ) gate.close()
        }
        when (gate.state()) {
            CreatorConsoleIdentityGate.State.READY ->
                send(target, ALLOW, value, CreatorConsoleBroker.testDocument)
            CreatorConsoleIdentityGate.State.CLOSED -> {
                reader?.cancel()
                CreatorConsoleBroker.commentTarget?.stop()
                send(target, CLOSE, value)
            }
            // WAITING sends nothing; the next CHECK or watch tick reports again.
            CreatorConsoleIdentityGate.State.WAITING -> Unit
        }
        // Only one account read runs at a time; while it runs, respond only reports state.
        if (reader != null) return
        // A null from begin means no read is started; a non-null value identifies this read when
        // it is later accepted or failed.
        val read = gate.begin() ?: return
        // Without a broker connection, or when the transport cannot be opened, the read fails and
        // the client is closed.
        val connection = CreatorConsoleBroker.connection ?: run {
            gate.fail(read); send(target, CLOSE, value); return
        }
        val opened = runCatching {
            LiveCheckTransport(connection.value.endpoint, connection.value.token, false, 3_000L)
        }
        if (opened.isFailure) { gate.fail(read); send(target, CLOSE, value); return }
        val transport = opened.getOrThrow()
        reader = transport
        // The read runs on the single worker thread. The transport is cancelled afterwards whether
        // or not the read succeeded, and the result is handled on the main thread.
        worker.execute {
            val result = runCatching { CreatorConsoleAccountReader(transport).read() }
            transport.cancel()
            main.post {
                // Only clear reader if it is still this transport, since died may already have
                // cleared it or a newer read may have started.
                if (reader === transport) reader = null
                // Results for a session that ended, or whose gate was replaced, are dropped.
                // Otherwise the result updates the gate, and respond runs again to report it and
                // possibly start another read.
                if (token != value || identity !== gate) return@post
                if (!CreatorConsoleBroker.lease.valid(value)) gate.close()
                if (result.isSuccess) gate.accept(read, result.getOrThrow()) else gate.fail(read)
                respond()
            }
        }
    }

    /**
     * Acts only for the currently paired lease, so a late callback from an earlier session does
     * nothing.
     */
    private fun died(value: String) {
        if (token != value) return
        main.removeCallbacks(watch)
        // Unlinking can throw once the binder is gone; that is ignored.
        runCatching { death?.let { binder?.unlinkToDeath(it, 0) } }
        remote = null
        binder = null
        death = null
        token = null
        identity?.close()
        identity = null
        reader?.cancel()
        reader = null
        CreatorConsoleBroker.commentTarget?.stop()
        CreatorConsoleBroker.commentTarget = null
        CreatorConsoleBroker.connection = null
        CreatorConsoleBroker.testDocument = null
        // File cleanup runs on its own thread, and the lease is released on the main thread only
        // after it finishes. Until then the lease is not idle and offer fails. A cleanup failure
        // is recorded on the broker.
        Thread({
            val cleanupError = runCatching {
                CreatorConsoleFiles.clear(File(applicationInfo.dataDir), cacheDir, Build.VERSION.SDK_INT)
            }.isFailure
            main.post {
                CreatorConsoleBroker.cleanupError = cleanupError
                CreatorConsoleBroker.lease.release(value)
            }
        }, "creator-profile-cleanup").start()
    }

    override fun onCreate() {
        super.onCreate()
        // Token or endpoint changes in the private preferences re-run respond, which does nothing
        // unless a client is paired.
        val watch = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "tokenCipher" || key == "endpoint") respond()
        }
        getSharedPreferences("kirin_private", Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(watch)
        preferences = watch
    }
    override fun onBind(intent: Intent) = incoming.binder
    override fun onDestroy() {
        preferences?.let {
            getSharedPreferences("kirin_private", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(it)
        }
        main.removeCallbacks(watch)
        identity?.close()
        reader?.cancel()
        worker.shutdownNow()
        // The lease is revoked rather than released, so valid returns false for it from then on,
        // and the paired client is sent CLOSE.
        token?.let { CreatorConsoleBroker.lease.revoke(); remote?.let { target -> send(target, CLOSE, it) } }
        super.onDestroy()
    }

    companion object {
        const val HELLO = 1
        const val CHECK = 2
        const val ALLOW = 3
        const val CLOSE = 4
        const val TEST_TITLE = 5
        const val CAPTURE_BEGIN = 6
        const val CAPTURE_READY = 7
        const val COMMENTS = 8
        const val CAPTURE_STOP = 9
    }
}
