package com.dorvinix.live

import android.content.Context
import android.content.Intent
import android.os.Looper

/**
 * Process-wide holder for the state handed to CreatorConsoleActivity: the lease, the captured
 * connection, the comment target and the test fields. open must run on the main thread. It offers
 * a lease whose check compares the barrier's current state with the captured ticket, resets the
 * per-session fields, and launches the activity carrying the lease token.
 */
object CreatorConsoleBroker {
    val lease = CreatorConsoleLease()
    var connection: ConnectionIdentityBarrier.Capture<ConnectionProfile>? = null
    var commentTarget: CreatorCommentTarget? = null
    val testTitles = mutableListOf<String>()
    var testDocument: String? = null
    var nextTestDocument: String? = null
    var testTitle: String? = null
    var cleanupError = false

    fun open(context: Context, fixture: String? = null, target: CreatorCommentTarget? = null) {
        check(Looper.myLooper() == Looper.getMainLooper())
        val capture = LocalStore(context).captureConnection()
        val token = lease.offer { ConnectionIdentityLifecycle.barrier.current(capture.ticket) }
        connection = capture
        commentTarget = target
        testTitles.clear()
        testDocument = null
        nextTestDocument = null
        testTitle = null
        try {
            context.startActivity(Intent(context, CreatorConsoleActivity::class.java).putExtra("lease", token))
        } catch (exception: Exception) {
            lease.release(token)
            connection = null
            commentTarget = null
            testDocument = null
            throw exception
        }
    }
}
