/*
 * Keeps a local SQLite queue for a gateway. Inbound events are stored as JSON in state
 * LOCAL_STORED, read back in seq order by pending, marked acked, and then removed; incoming_keys
 * records each event's source_key so repeats are refused. Outgoing commands get one row per part.
 * Part result codes arrive through markSentPart and markDeliveredPart, and once every part's SENT
 * code is in, the command gets a final status. pendingCommandResults lists finished results until
 * markCommandResultPosted flags them. Every public method is @Synchronized on the instance, so
 * calls on one QueueDb never overlap.
 */
package com.zallezo.suishenhao.gateway

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/**
 * Schema version 3: onCreate builds the full current schema, and onUpgrade only adds the tables
 * that older versions lacked.
 */
class QueueDb(context: Context) : SQLiteOpenHelper(context, "gateway_queue.db", null, 3) {
    /**
     * A fresh install never runs onUpgrade, so it must create every table here; createFormalTables
     * also creates history_deletions.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE events(
                event_id TEXT PRIMARY KEY,
                seq INTEGER NOT NULL UNIQUE,
                payload TEXT NOT NULL,
                state TEXT NOT NULL,
                created_at TEXT NOT NULL,
                server_ack_at TEXT
            )
            """.trimIndent(),
        )
        // Matches how pending and pendingCount read the table: they filter on state and order by
        // seq.
        db.execSQL("CREATE INDEX idx_events_state_seq ON events(state, seq)")
        createFormalTables(db)
    }

    /**
     * A version 1 database runs both steps; the second is then a no-op, because createFormalTables
     * already made history_deletions and every statement uses IF NOT EXISTS. A version 2 database
     * only gains history_deletions.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) createFormalTables(db)
        if (oldVersion < 3) createHistoryDeletionTable(db)
    }

    private fun createFormalTables(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS incoming_keys(
                source_key TEXT PRIMARY KEY,
                event_id TEXT NOT NULL UNIQUE,
                created_at TEXT NOT NULL
            )
            """.trimIndent(),
        )
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS outgoing_commands(
                command_id TEXT PRIMARY KEY,
                total_parts INTEGER NOT NULL,
                target_tail TEXT NOT NULL,
                final_status TEXT,
                final_detail TEXT,
                result_posted INTEGER NOT NULL DEFAULT 0,
                created_at TEXT NOT NULL,
                updated_at TEXT NOT NULL
            )
            """.trimIndent(),
        )
        // sent_code and delivered_code stay NULL until that part's callback arrives; partAggregate
        // counts only the non-NULL ones as completed.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS outgoing_parts(
                command_id TEXT NOT NULL,
                part_index INTEGER NOT NULL,
                sent_code INTEGER,
                delivered_code INTEGER,
                PRIMARY KEY(command_id, part_index)
            )
            """.trimIndent(),
        )
        // Supports the result_posted / final_status filter in pendingCommandResults.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_outgoing_results ON outgoing_commands(result_posted, final_status)")
        createHistoryDeletionTable(db)
    }

    private fun createHistoryDeletionTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS history_deletions(
                record_kind TEXT NOT NULL,
                record_id TEXT NOT NULL,
                deleted_at TEXT NOT NULL,
                PRIMARY KEY(record_kind, record_id)
            )
            """.trimIndent(),
        )
    }

    /**
     * Returns one more than the highest seq, or 1 on an empty table (for seqs 1..5 it gives 6).
     * The number is only taken when an insert uses it, and seq is UNIQUE, so inserting the same
     * value twice fails. Once the top rows are deleted, their numbers can come back.
     */
    @Synchronized
    fun nextSeq(): Long = readableDatabase.rawQuery("SELECT COALESCE(MAX(seq),0)+1 FROM events", null).use {
        it.moveToFirst()
        it.getLong(0)
    }

    /**
     * Has no dedup: insertOrThrow throws if event_id or seq already exists.
     */
    @Synchronized
    fun insert(eventId: String, seq: Long, payload: JSONObject, createdAt: String) {
        insertEvent(writableDatabase, eventId, seq, payload, createdAt)
    }

    @Synchronized
    fun insertIncoming(
        sourceKey: String,
        eventId: String,
        seq: Long,
        payload: JSONObject,
        createdAt: String,
    ): Boolean {
        // With CONFLICT_IGNORE, a source_key or event_id already in incoming_keys makes the insert
        // return -1. The early return then ends the transaction without marking it successful, so
        // nothing is written. If insertEvent throws, the key row is rolled back as well.
        val db = writableDatabase
        db.beginTransaction()
        try {
            val key = ContentValues().apply {
                put("source_key", sourceKey)
                put("event_id", eventId)
                put("created_at", createdAt)
            }
            if (db.insertWithOnConflict("incoming_keys", null, key, SQLiteDatabase.CONFLICT_IGNORE) == -1L) {
                return false
            }
            insertEvent(db, eventId, seq, payload, createdAt)
            db.setTransactionSuccessful()
            return true
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Every event starts as LOCAL_STORED; the payload is kept as JSONObject.toString() text, and
     * trafficStats and purgeSmsData pattern-match on that text.
     */
    private fun insertEvent(db: SQLiteDatabase, eventId: String, seq: Long, payload: JSONObject, createdAt: String) {
        val values = ContentValues().apply {
            put("event_id", eventId)
            put("seq", seq)
            put("payload", payload.toString())
            put("state", "LOCAL_STORED")
            put("created_at", createdAt)
        }
        db.insertOrThrow("events", null, values)
    }

    /**
     * Returns events not yet SERVER_ACKED, lowest seq first, capped at limit (100 by default).
     * Each payload is parsed back into a JSONObject.
     */
    @Synchronized
    fun pending(limit: Int = 100): List<QueuedEvent> =
        readableDatabase.query(
            "events", arrayOf("event_id", "payload"), "state != ?", arrayOf("SERVER_ACKED"),
            null, null, "seq ASC", limit.toString(),
        ).use { cursor ->
            val events = mutableListOf<QueuedEvent>()
            while (cursor.moveToNext()) events.add(QueuedEvent(cursor.getString(0), JSONObject(cursor.getString(1))))
            events
        }

    /**
     * Does nothing if eventId is unknown. The row stays in the table until removeSyncedEvent
     * deletes it.
     */
    @Synchronized
    fun markAcked(eventId: String, ackAt: String) {
        writableDatabase.execSQL(
            "UPDATE events SET state='SERVER_ACKED', server_ack_at=? WHERE event_id=?",
            arrayOf<Any>(ackAt, eventId),
        )
    }

    /**
     * Deletes the incoming_keys row whatever the event's state, but deletes the event only once it
     * is SERVER_ACKED. The transaction commits in both cases, and the return value is the number
     * of events deleted (0 or 1).
     */
    @Synchronized
    fun removeSyncedEvent(eventId: String): Int {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("incoming_keys", "event_id=?", arrayOf(eventId))
            val removed = db.delete(
                "events",
                "event_id=? AND state='SERVER_ACKED'",
                arrayOf(eventId),
            )
            db.setTransactionSuccessful()
            return removed
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Deletes the part rows and then the command in one transaction. Returns the number of command
     * rows deleted, 0 when commandId is unknown.
     */
    @Synchronized
    fun removeOutgoingCommand(commandId: String): Int {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("outgoing_parts", "command_id=?", arrayOf(commandId))
            val removed = db.delete("outgoing_commands", "command_id=?", arrayOf(commandId))
            db.setTransactionSuccessful()
            return removed
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Uses the same filter as pending, but with no limit.
     */
    @Synchronized
    fun pendingCount(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM events WHERE state != 'SERVER_ACKED'", null).use {
        it.moveToFirst()
        it.getInt(0)
    }

    @Synchronized
    fun trafficStats(): GatewayTrafficStats {
        // Builds one "payload LIKE ?" per type, joined by OR. Each pattern looks for the compact
        // text "event_type":"X", which JSONObject.toString writes with no spaces. Counts events in
        // any state.
        fun eventCount(vararg types: String): Int {
            val clause = types.joinToString(" OR ") { "payload LIKE ?" }
            val args = types.map { "%\"event_type\":\"$it\"%" }.toTypedArray()
            return readableDatabase.rawQuery(
                "SELECT COUNT(*) FROM events WHERE $clause",
                args,
            ).use {
                it.moveToFirst()
                it.getInt(0)
            }
        }

        // Counts every outgoing command in any status, including those masked by
        // applyHistoryDeletion, since those rows are updated rather than deleted.
        val sent = readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM outgoing_commands",
            null,
        ).use {
            it.moveToFirst()
            it.getInt(0)
        }
        // Arguments are positional: the received SMS count (both SMS types), then the sent command
        // count, then the call event count.
        return GatewayTrafficStats(
            eventCount("SMS_RECEIVED", "SMS_FLASH_RECEIVED"),
            sent,
            eventCount("CALL_EVENT"),
        )
    }

    /**
     * Writes a tombstone per id. CONFLICT_IGNORE keeps the first deleted_at when an id was already
     * recorded, and an unknown id still gets a tombstone. Events are deleted outright, but their
     * incoming_keys rows stay. Sent commands are not deleted: the target is masked, the detail
     * cleared, and result_posted set to 1, so pendingCommandResults skips them. The summary counts
     * only rows actually affected.
     */
    @Synchronized
    fun applyHistoryDeletion(
        eventIds: Set<String>,
        sentCommandIds: Set<String>,
        deletedAt: String,
    ): HistoryDeleteSummary {
        val db = writableDatabase
        db.beginTransaction()
        try {
            var events = 0
            var sent = 0
            eventIds.forEach { id ->
                db.insertWithOnConflict(
                    "history_deletions",
                    null,
                    ContentValues().apply {
                        put("record_kind", "EVENT")
                        put("record_id", id)
                        put("deleted_at", deletedAt)
                    },
                    SQLiteDatabase.CONFLICT_IGNORE,
                )
                events += db.delete("events", "event_id=?", arrayOf(id))
            }
            sentCommandIds.forEach { id ->
                db.insertWithOnConflict(
                    "history_deletions",
                    null,
                    ContentValues().apply {
                        put("record_kind", "SENT")
                        put("record_id", id)
                        put("deleted_at", deletedAt)
                    },
                    SQLiteDatabase.CONFLICT_IGNORE,
                )
                // The part rows go, but the command row remains as a masked record, so
                // trafficStats still counts it.
                db.delete("outgoing_parts", "command_id=?", arrayOf(id))
                sent += db.update(
                    "outgoing_commands",
                    ContentValues().apply {
                        put("target_tail", "****")
                        putNull("final_detail")
                        put("result_posted", 1)
                        put("updated_at", deletedAt)
                    },
                    "command_id=?",
                    arrayOf(id),
                )
            }
            db.setTransactionSuccessful()
            return HistoryDeleteSummary(events, sent)
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Removes SMS-type events and their incoming keys, every outgoing command and part, and only
     * the SENT tombstones; EVENT tombstones are kept. All of this happens in one transaction.
     */
    @Synchronized
    fun purgeSmsData(): GatewayPurgeSummary {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val smsEventWhere =
                "payload LIKE ? OR payload LIKE ? OR payload LIKE ?"
            val smsEventArgs = arrayOf(
                "%\"event_type\":\"SMS_RECEIVED\"%",
                "%\"event_type\":\"SMS_FLASH_RECEIVED\"%",
                "%\"event_type\":\"SMS_OUTBOUND_STATUS\"%",
            )
            // Has to run before the events delete below; once those events are gone, the subquery
            // would find no event_ids to match.
            db.execSQL(
                "DELETE FROM incoming_keys WHERE event_id IN " +
                    "(SELECT event_id FROM events WHERE $smsEventWhere)",
                smsEventArgs,
            )
            val events = db.delete("events", smsEventWhere, smsEventArgs)
            db.delete("outgoing_parts", null, null)
            val sent = db.delete("outgoing_commands", null, null)
            db.delete("history_deletions", "record_kind='SENT'", null)
            db.setTransactionSuccessful()
            return GatewayPurgeSummary(events, sent)
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Empties all five tables in one transaction. The summary reports how many events and outgoing
     * commands were deleted.
     */
    @Synchronized
    fun clearCommunicationData(): GatewayPurgeSummary {
        val db = writableDatabase
        db.beginTransaction()
        return try {
            val events = db.delete("events", null, null)
            db.delete("incoming_keys", null, null)
            db.delete("outgoing_parts", null, null)
            val sent = db.delete("outgoing_commands", null, null)
            db.delete("history_deletions", null, null)
            db.setTransactionSuccessful()
            GatewayPurgeSummary(events, sent)
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns false, writing nothing, if command_id already exists. Otherwise it adds part rows
     * with indexes 0 to totalParts-1 (for 3: 0, 1, 2). With totalParts 0 no part rows are made,
     * and partAggregate then sees 0 completed of 0.
     */
    @Synchronized
    fun reserveOutgoing(commandId: String, totalParts: Int, targetTail: String, createdAt: String): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val command = ContentValues().apply {
                put("command_id", commandId)
                put("total_parts", totalParts)
                put("target_tail", targetTail)
                put("created_at", createdAt)
                put("updated_at", createdAt)
            }
            if (db.insertWithOnConflict(
                    "outgoing_commands",
                    null,
                    command,
                    SQLiteDatabase.CONFLICT_IGNORE,
                ) == -1L
            ) {
                return false
            }
            repeat(totalParts) { part ->
                db.execSQL(
                    "INSERT INTO outgoing_parts(command_id, part_index) VALUES (?, ?)",
                    arrayOf<Any>(commandId, part),
                )
            }
            db.setTransactionSuccessful()
            return true
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Applies only while final_status is NULL, so a command that already has a final status keeps
     * it. The detail is cut to 500 characters, and part rows are left unchanged.
     */
    @Synchronized
    fun failOutgoing(commandId: String, detail: String, updatedAt: String) {
        writableDatabase.execSQL(
            """
            UPDATE outgoing_commands
               SET final_status='FAILED', final_detail=?, updated_at=?
               WHERE command_id=? AND final_status IS NULL
            """.trimIndent(),
            arrayOf<Any>(detail.take(500), updatedAt, commandId),
        )
    }

    /**
     * A repeated callback for one part overwrites its code, so completed counts parts, not
     * callbacks. Returns null while some part has no SENT code or the command is unknown. Once all
     * are in, the result is built from this aggregate even when final_status was already set and
     * the UPDATE changed nothing. Example: total 3, codes [RESULT_OK, RESULT_OK, 5] gives FAILED,
     * 1/3, codes "5".
     */
    @Synchronized
    fun markSentPart(commandId: String, partIndex: Int, resultCode: Int, updatedAt: String): PendingCommandResult? {
        val db = writableDatabase
        db.execSQL(
            "UPDATE outgoing_parts SET sent_code=? WHERE command_id=? AND part_index=?",
            arrayOf<Any>(resultCode, commandId, partIndex),
        )
        // A partIndex with no row updates nothing, so completed stays below total and the call
        // returns null.
        val aggregate = partAggregate(db, commandId, "sent_code") ?: return null
        if (aggregate.completed != aggregate.total) return null
        val success = aggregate.failures == 0
        val status = if (success) "APPLIED" else "FAILED"
        val detail = if (success) {
            "系统 SENT 回调成功 ${aggregate.completed}/${aggregate.total} 段；运营商投递回执另行上报"
        } else {
            "系统 SENT 回调失败 ${aggregate.failures}/${aggregate.total} 段，结果码 ${aggregate.failureCodes.joinToString(",")}"
        }
        db.execSQL(
            """
            UPDATE outgoing_commands SET final_status=?, final_detail=?, updated_at=?
               WHERE command_id=? AND final_status IS NULL
            """.trimIndent(),
            arrayOf<Any>(status, detail, updatedAt, commandId),
        )
        return PendingCommandResult(commandId, status, detail)
    }

    /**
     * Writes only the part row and never touches outgoing_commands. Returns (complete, success,
     * detail): an unknown command gives (false, false) with a fixed detail, and missing receipts
     * give (false, false) with a received/total count.
     */
    @Synchronized
    fun markDeliveredPart(commandId: String, partIndex: Int, resultCode: Int): DeliverySummary {
        val db = writableDatabase
        db.execSQL(
            "UPDATE outgoing_parts SET delivered_code=? WHERE command_id=? AND part_index=?",
            arrayOf<Any>(resultCode, commandId, partIndex),
        )
        val aggregate = partAggregate(db, commandId, "delivered_code") ?: return DeliverySummary(false, false, "未知命令")
        if (aggregate.completed != aggregate.total) {
            return DeliverySummary(false, false, "已收到 ${aggregate.completed}/${aggregate.total} 段投递回执")
        }
        val success = aggregate.failures == 0
        val detail = if (success) {
            "运营商 DELIVERED 回调成功 ${aggregate.total}/${aggregate.total} 段"
        } else {
            "运营商 DELIVERED 回调失败 ${aggregate.failures}/${aggregate.total} 段"
        }
        return DeliverySummary(true, success, detail)
    }

    /**
     * Reads total_parts from the command and the non-NULL codes of the given column in part order.
     * Any code other than Activity.RESULT_OK is a failure. Example: [-1, 1, 1] gives completed 3,
     * failures 2, failureCodes [1].
     */
    private fun partAggregate(
        db: SQLiteDatabase,
        commandId: String,
        column: String,
    ): PartAggregate? {
        // The column name is built into the SQL text, so only known columns are allowed.
        require(column == "sent_code" || column == "delivered_code")
        // Because use is inline, the return null in this lambda returns from partAggregate itself
        // when no command row exists.
        val total = db.rawQuery(
            "SELECT total_parts FROM outgoing_commands WHERE command_id=?",
            arrayOf(commandId),
        ).use { if (it.moveToFirst()) it.getInt(0) else return null }
        val codes = mutableListOf<Int>()
        db.rawQuery(
            "SELECT $column FROM outgoing_parts WHERE command_id=? AND $column IS NOT NULL ORDER BY part_index",
            arrayOf(commandId),
        ).use { cursor -> while (cursor.moveToNext()) codes.add(cursor.getInt(0)) }
        return PartAggregate(
            total = total,
            completed = codes.size,
            failures = codes.count { it != Activity.RESULT_OK },
            failureCodes = codes.filter { it != Activity.RESULT_OK }.distinct(),
        )
    }

    /**
     * Lists commands that have a final status but whose result has not been posted, oldest
     * created_at first, up to limit (50 by default).
     */
    @Synchronized
    fun pendingCommandResults(limit: Int = 50): List<PendingCommandResult> =
        readableDatabase.query(
            "outgoing_commands",
            arrayOf("command_id", "final_status", "final_detail"),
            "final_status IS NOT NULL AND result_posted=0",
            null,
            null,
            null,
            "created_at ASC",
            limit.toString(),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        PendingCommandResult(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getString(2),
                        ),
                    )
                }
            }
        }

    /**
     * Sets the flag whatever the command's status, and does nothing if commandId is unknown.
     */
    @Synchronized
    fun markCommandResultPosted(commandId: String) {
        writableDatabase.execSQL(
            "UPDATE outgoing_commands SET result_posted=1 WHERE command_id=?",
            arrayOf<Any>(commandId),
        )
    }

    /**
     * total is the expected part count, completed the parts with a code, failures those not
     * RESULT_OK, and failureCodes the distinct failing codes.
     */
    private data class PartAggregate(
        val total: Int,
        val completed: Int,
        val failures: Int,
        val failureCodes: List<Int>,
    )
}
