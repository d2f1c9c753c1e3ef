/*
 * Keeps encoded speech entries in an SQLite table, one row per request id, with binding, creation,
 * cue and cancelled columns copied out of each body so queries can filter and order by them. Every
 * read decodes the body and requires those columns to still match it. A whole-table check also
 * runs once per opened connection, unless that connection was just created or upgraded. Rows are
 * ordered by the autoincrement seq, which gives insertion order for latest lookups and anchored
 * paging, and the companion get hands out one shared instance per process.
 */
package com.dorvinix.live

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class SceneSpeechSqlite(
    context: Context,
    name: String = "scene-speech-originals.db",
) : SQLiteOpenHelper(context, name, null, 2), SceneSpeechStore {
    // Database whose rows have already been checked against their decoded bodies.
    private var verifiedOpen: SQLiteDatabase? = null

    /**
     * Clearing verifiedOpen after the helper closes forces the next opened connection to be
     * scanned again in onOpen.
     */
    @Synchronized
    override fun close() {
        super.close()
        verifiedOpen = null
    }

    override fun onConfigure(db: SQLiteDatabase) {
        // FULL makes SQLite sync the file at each commit, so a committed write survives a crash at
        // the cost of slower writes.
        db.execSQL("PRAGMA synchronous=FULL")
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE originals (seq INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT NOT NULL UNIQUE, " +
                "binding TEXT NOT NULL, creation TEXT NOT NULL, body BLOB NOT NULL, " +
                "cue TEXT NOT NULL, cancelled INTEGER NOT NULL CHECK(cancelled IN (0,1)))",
        )
        indexes(db)
        // A freshly created table has no rows to verify, so marking this connection lets onOpen
        // skip the scan.
        verifiedOpen = db
    }

    private fun indexes(db: SQLiteDatabase) {
        db.execSQL("CREATE INDEX IF NOT EXISTS originals_scope ON originals(binding,creation)")
        // This index extends the scope columns with cue, cancelled and seq, the columns the latest
        // lookup filters and orders by.
        db.execSQL("CREATE INDEX originals_cue ON originals(binding,creation,cue,cancelled,seq)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only a step from version 1 to 2 is handled; any other version pair is rejected by
        // sceneRequire.
        sceneRequire(oldVersion == 1 && newVersion == 2, "scene_speech_storage_upgrade_required")
        // The placeholder defaults let the ALTER succeed on existing rows; the loop below
        // overwrites them with values taken from each body.
        db.execSQL("ALTER TABLE originals ADD COLUMN cue TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE originals ADD COLUMN cancelled INTEGER NOT NULL DEFAULT 0 CHECK(cancelled IN (0,1))")
        // Fill the new columns from each decoded body, verifying the existing columns on the way.
        db.rawQuery("SELECT seq,id,binding,creation,body FROM originals ORDER BY seq", null).use { cursor ->
            var rows = 0
            while (cursor.moveToNext()) {
                // At most 10000 rows are accepted, and since SQLiteOpenHelper runs onUpgrade
                // inside a transaction, a rejected row leaves the database at version 1.
                sceneRequire(++rows <= 10000, "scene_speech_storage_invalid")
                val decoded = SceneSpeechCodec.decode(cursor.getBlob(4))
                sceneRequire(cursor.getLong(0) > 0 && cursor.getString(1) == decoded.original.requestId &&
                    cursor.getString(2) == decoded.original.binding.key &&
                    cursor.getString(3) == decoded.original.creationId,
                    "scene_speech_storage_invalid")
                val values = ContentValues().apply {
                    put("cue", decoded.original.cueHash)
                    put("cancelled", if (decoded.cancelled) 1 else 0)
                }
                // Each update must touch exactly the one row with this seq.
                sceneRequire(
                    db.update("originals", values, "seq=?", arrayOf(cursor.getLong(0).toString())) == 1,
                    "scene_speech_storage_invalid",
                )
            }
        }
        // Creating the indexes here gives an upgraded database the same indexes as a newly created
        // one.
        indexes(db)
        verifiedOpen = db
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // Identity comparison: the connection just handled by onCreate or onUpgrade was already
        // verified, so only other opens pay for the full scan.
        if (verifiedOpen === db) return
        db.rawQuery(
            "SELECT seq,id,binding,creation,cue,cancelled,body FROM originals ORDER BY seq",
            null,
        ).use { cursor ->
            var rows = 0
            while (cursor.moveToNext()) {
                sceneRequire(++rows <= 10000, "scene_speech_storage_invalid")
                // A row whose columns disagree with its decoded body stops the open.
                cursor.checked()
            }
        }
        verifiedOpen = db
    }

    // Decodes the body and requires the indexed columns to match it.
    private fun Cursor.checked(): ByteArray {
        // Columns are read by index in the fixed order seq,id,binding,creation,cue,cancelled,body,
        // which every query feeding this function selects.
        val body = getBlob(6)
        val decoded = SceneSpeechCodec.decode(body)
        sceneRequire(
            getLong(0) > 0 && getString(1) == decoded.original.requestId &&
                getString(2) == decoded.original.binding.key &&
                getString(3) == decoded.original.creationId &&
                getString(4) == decoded.original.cueHash &&
                getInt(5) == if (decoded.cancelled) 1 else 0,
            "scene_speech_storage_invalid",
        )
        return body
    }

    private fun validated(entry: SceneSpeechEntry, bytes: ByteArray) {
        // Decoding the bytes must reproduce the entry exactly, so the stored body and the columns
        // taken from the entry cannot disagree.
        sceneRequire(SceneSpeechCodec.decode(bytes) == entry, "scene_speech_storage_invalid")
    }

    /**
     * Runs work in one write transaction; if work throws, setTransactionSuccessful is skipped,
     * endTransaction rolls everything back and the exception propagates. Synchronized serializes
     * concurrent calls on this instance.
     */
    @Synchronized
    override fun <T> transaction(work: () -> T): T {
        val db = writableDatabase
        db.beginTransaction()
        try {
            return work().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Counts every row, cancelled ones included, across all bindings and creations.
     */
    override fun count(): Long = readableDatabase.rawQuery("SELECT COUNT(*) FROM originals", null).use {
        sceneRequire(it.moveToFirst(), "scene_speech_storage_invalid")
        it.getLong(0)
    }

    override fun get(id: String): ByteArray? = readableDatabase.rawQuery(
        "SELECT seq,id,binding,creation,cue,cancelled,body FROM originals WHERE id=?",
        arrayOf(id),
    ).use {
        // id is UNIQUE, so at most one row matches; an unknown id gives null.
        if (it.moveToFirst()) it.checked() else null
    }

    override fun latest(binding: String, creation: String, cue: String): ByteArray? {
        // Returns the newest non-cancelled row for the binding, creation and cue, or null when
        // none exists.
        return readableDatabase.rawQuery(
            LATEST_SQL,
            arrayOf(binding, creation, cue),
        ).use { if (it.moveToFirst()) it.checked() else null }
    }

    override fun page(
        binding: String,
        creation: String,
        anchor: String?,
        direction: SceneSpeechDirection,
        limit: Int,
    ): SceneSpeechStorePage {
        // limit must be 1 to 50, and an anchor is required exactly when direction is not LATEST.
        sceneRequire(
            limit in 1..50 && (direction == SceneSpeechDirection.LATEST) == (anchor == null),
            "scene_speech_page_invalid",
        )
        val db = readableDatabase
        // The anchor must belong to the same binding and creation; an id from another scope is
        // treated as missing.
        val anchorSeq = anchor?.let {
            db.rawQuery(
                "SELECT seq FROM originals WHERE id=? AND binding=? AND creation=?",
                arrayOf(it, binding, creation),
            ).use { cursor ->
                sceneRequire(cursor.moveToFirst(), "scene_speech_original_missing")
                cursor.getLong(0)
            }
        }
        val predicate = when (direction) {
            SceneSpeechDirection.LATEST -> ""
            SceneSpeechDirection.OLDER -> " AND seq<?"
            SceneSpeechDirection.NEWER -> " AND seq>?"
        }
        // LATEST and OLDER read newest first so LIMIT keeps the rows nearest the anchor or the
        // end, then get reversed below. Example: seqs 1 to 10, anchor seq 6, OLDER, limit 3
        // selects 5,4,3 and returns 3,4,5.
        val order = if (direction == SceneSpeechDirection.NEWER) "ASC" else "DESC"
        val args = buildList {
            add(binding)
            add(creation)
            anchorSeq?.let { add(it.toString()) }
            add(limit.toString())
        }.toTypedArray()
        // Rows are returned oldest first regardless of the query order.
        val rows = db.rawQuery(
            "SELECT seq,id,binding,creation,cue,cancelled,body FROM originals " +
                "WHERE binding=? AND creation=?$predicate ORDER BY seq $order LIMIT ?",
            args,
        ).use {
            buildList {
                while (it.moveToNext()) {
                    // LIMIT already caps the cursor; this keeps the page no longer than limit.
                    sceneRequire(size < limit, "scene_speech_page_invalid")
                    add(it.getLong(0) to it.checked())
                }
            }
        }.let { if (direction == SceneSpeechDirection.NEWER) it else it.reversed() }
        // Checks for any row in the scope beyond a seq, cancelled rows included.
        fun has(operator: String, sequence: Long): Boolean = db.rawQuery(
            "SELECT 1 FROM originals WHERE binding=? AND creation=? AND seq$operator? LIMIT 1",
            arrayOf(binding, creation, sequence.toString()),
        ).use { it.moveToFirst() }
        // The flags look past the page's first and last seq; in the example hasOlder tests seq<3
        // and hasNewer tests seq>5, both true. An empty page reports neither.
        return SceneSpeechStorePage(rows.map { it.second }, rows.firstOrNull()?.let { has("<", it.first) } ?: false, rows.lastOrNull()?.let { has(">", it.first) } ?: false)
    }

    /**
     * Returns every row of the scope oldest first, cancelled ones included.
     */
    override fun list(binding: String, creation: String): List<ByteArray> = readableDatabase.rawQuery(
        "SELECT seq,id,binding,creation,cue,cancelled,body FROM originals WHERE binding=? AND creation=? ORDER BY seq",
        arrayOf(binding, creation),
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                // A scope with more than 10000 rows is rejected rather than returned.
                sceneRequire(size < 10000, "scene_speech_storage_invalid")
                add(cursor.checked())
            }
        }
    }

    override fun insert(entry: SceneSpeechEntry, bytes: ByteArray) {
        validated(entry, bytes)
        val row = entry.original
        val values = ContentValues().apply {
            put("id", row.requestId)
            put("binding", row.binding.key)
            put("creation", row.creationId)
            put("body", bytes)
            put("cue", row.cueHash)
            put("cancelled", if (entry.cancelled) 1 else 0)
        }
        // A duplicate id makes insertOrThrow throw because of the UNIQUE constraint; seq is
        // assigned by AUTOINCREMENT.
        writableDatabase.insertOrThrow("originals", null, values)
    }

    override fun replace(entry: SceneSpeechEntry, bytes: ByteArray) {
        validated(entry, bytes)
        val row = entry.original
        // Only body and cancelled change; id, binding, creation and cue must already match an
        // existing row.
        val values = ContentValues().apply {
            put("body", bytes)
            put("cancelled", if (entry.cancelled) 1 else 0)
        }
        // Exactly one row must be updated; a row with the same id but a different cue counts as
        // missing.
        sceneRequire(
            writableDatabase.update(
                "originals",
                values,
                "id=? AND binding=? AND creation=? AND cue=?",
                arrayOf(row.requestId, row.binding.key, row.creationId, row.cueHash),
            ) == 1,
            "scene_speech_original_missing",
        )
    }

    companion object {
        /**
         * COLUMNS matches the order Cursor.checked reads by index.
         */
        private const val COLUMNS = "seq,id,binding,creation,cue,cancelled,body"
        const val LATEST_SQL = "SELECT $COLUMNS FROM originals WHERE binding=? AND creation=? " +
            "AND cue=? AND cancelled=0 ORDER BY seq DESC LIMIT 1"

        @Volatile private var shared: SceneSpeechSqlite? = null
        /**
         * Double-checked lazy singleton: the volatile field makes a published instance visible to
         * other threads, and using the application context keeps the helper from holding a
         * shorter-lived context.
         */
        fun get(context: Context): SceneSpeechSqlite = shared ?: synchronized(this) {
            shared ?: SceneSpeechSqlite(context.applicationContext).also { shared = it }
        }
    }
}
