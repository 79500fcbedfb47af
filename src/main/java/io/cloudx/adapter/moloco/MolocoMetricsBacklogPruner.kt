package io.cloudx.adapter.moloco

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.annotation.VisibleForTesting

/**
 * Prunes the Moloco SDK's internal SQLite metrics queue (`metrics-db`) to prevent unbounded growth.
 *
 * Only runs for the Moloco SDK versions listed in [MOLOCO_VERSIONS_WITH_UNCAPPED_METRICS_TABLE]
 * and only when the `events` table has the expected columns.
 *
 * This pruner keeps the most recent [MAX_RETAINED_EVENTS] rows by event ID and deletes the rest.
 */
object MolocoMetricsBacklogPruner {

    const val TABLE_NAME = "events"
    const val DATABASE_NAME = "metrics-db"
    const val DELETE_BATCH_SIZE = 5000

    /** Default number of newest metrics events kept per prune. */
    const val MAX_RETAINED_EVENTS = 2000

    /** Columns the events table must have for pruning to run. */
    internal val EXPECTED_COLUMNS = setOf("id", "name", "timestamp", "eventType", "data", "tags")

    /**
     * Moloco SDK versions whose metrics table is still uncapped.
     * Bump this set when verifying against a new SDK release.
     */
    internal val MOLOCO_VERSIONS_WITH_UNCAPPED_METRICS_TABLE = setOf("4.11.0", "4.11.1", "4.12.0", "4.13.0")

    private const val MOLOCO_BUILD_CONFIG_CLASS = "com.moloco.sdk.BuildConfig"
    private const val MOLOCO_SDK_VERSION_FIELD = "SDK_VERSION_NAME"

    // Injection points for unit tests.
    @VisibleForTesting
    internal var databaseOpener: (path: String, flags: Int) -> SQLiteDatabase = { path, flags ->
        SQLiteDatabase.openDatabase(path, null, flags)
    }

    @VisibleForTesting
    internal var runtimeMolocoVersion: () -> String? = {
        try {
            // Reflection avoids a compile-time dependency on the Moloco SDK. A missing class or
            // field ends in the catch, and a non-String value becomes null through as?.
            val clazz = Class.forName(MOLOCO_BUILD_CONFIG_CLASS)
            val field = clazz.getField(MOLOCO_SDK_VERSION_FIELD)
            field.get(null) as? String
        } catch (_: ReflectiveOperationException) {
            null
        }
    }

    @VisibleForTesting
    internal var nanoTime: () -> Long = { System.nanoTime() }

    /**
     * Outcome of a prune invocation. The caller decides whether to log.
     */
    sealed class PruneResult {
        /** Pruning did not run; [reason] says why. */
        data class Skipped(val reason: String) : PruneResult()

        /** Row count below the retention threshold; nothing to delete. */
        data class NotNeeded(val rowCount: Long) : PruneResult()

        /** Rows were deleted. [durationMs] is the time spent in the chunked deletes. */
        data class Pruned(
            val rowsBefore: Long,
            val rowsDeleted: Long,
            val durationMs: Long,
            val molocoVersion: String,
        ) : PruneResult()

        /** An exception was thrown — the partial [rowsDeleted] is still reported. */
        data class Failed(val error: Exception, val rowsDeleted: Long) : PruneResult()
    }

    /**
     * Prunes the Moloco SDK metrics backlog down to [maxRetained] rows.
     *
     * Returns a [PruneResult] describing what happened. The caller decides whether to log it.
     *
     * @param context Application context to locate the database file.
     * @param sdkVersion The running Moloco SDK version. Defaults to reading [MOLOCO_BUILD_CONFIG_CLASS]
     *   reflectively; override in tests.
     * @param maxRetained The maximum number of (newest) rows to keep.
     */
    fun prune(
        context: Context,
        sdkVersion: String? = runtimeMolocoVersion(),
        maxRetained: Int = MAX_RETAINED_EVENTS,
    ): PruneResult {
        // The default argument is evaluated on each call, so a missing SDK is reported here rather
        // than failing.
        if (sdkVersion == null) return PruneResult.Skipped("Moloco SDK version unavailable")
        if (sdkVersion !in MOLOCO_VERSIONS_WITH_UNCAPPED_METRICS_TABLE) {
            return PruneResult.Skipped("Moloco SDK version $sdkVersion not in supported allowlist")
        }

        val dbFile = context.getDatabasePath(DATABASE_NAME) ?: return PruneResult.Skipped("Database file does not exist")
        // The path can be returned for a file that was never created, so existence is checked
        // before opening.
        if (!dbFile.exists()) return PruneResult.Skipped("Database file does not exist")

        // This is declared outside try so Failed can report the batches already committed. No
        // transaction wraps the loop, so those deletions persist.
        var rowsDeleted = 0L
        return try {
            val db = databaseOpener(dbFile.path, SQLiteDatabase.OPEN_READWRITE)
            db.use {
                // Schema-drift guard: if Moloco adds/renames columns in a future version that
                // still passes the version gate, refuse to run rather than touch unknown state.
                val columns = mutableSetOf<String>()
                it.rawQuery("PRAGMA table_info($TABLE_NAME)", null).use { cursor ->
                    val nameIndex = cursor.getColumnIndex("name")
                    while (cursor.moveToNext()) {
                        if (nameIndex != -1) columns += cursor.getString(nameIndex)
                    }
                }
                if (columns != EXPECTED_COLUMNS) {
                    return PruneResult.Skipped("Schema mismatch for $TABLE_NAME table: found $columns, expected $EXPECTED_COLUMNS")
                }

                // Read the total row count.
                val totalRows: Long = it.rawQuery("SELECT COUNT(*) FROM $TABLE_NAME", null).use { cursor ->
                    if (cursor.moveToFirst()) cursor.getLong(0) else 0L
                }

                if (totalRows <= maxRetained) {
                    return PruneResult.NotNeeded(rowCount = totalRows)
                }

                // Find the ID boundary: delete everything older than the newest [maxRetained] rows.
                val cutoffId: Long? = it.rawQuery(
                    "SELECT id FROM $TABLE_NAME ORDER BY id DESC LIMIT 1 OFFSET ?",
                    arrayOf(maxRetained.toString()),
                ).use { cursor ->
                    if (cursor.moveToFirst()) cursor.getLong(0) else null
                }

                // Null means fewer than maxRetained + 1 rows existed when this query ran, even
                // though the earlier count was higher.
                if (cutoffId == null) {
                    return PruneResult.NotNeeded(rowCount = totalRows)
                }

                // Chunked delete to keep each individual DELETE short-lived.
                val startTime = nanoTime()
                while (true) {
                    // The LIMIT sits in the subquery so each statement removes at most
                    // DELETE_BATCH_SIZE rows. The loop ends on the first batch that finds no id at
                    // or below cutoffId.
                    val deleted = it.delete(
                        TABLE_NAME,
                        "id IN (SELECT id FROM $TABLE_NAME WHERE id <= ? ORDER BY id LIMIT ?)",
                        arrayOf(cutoffId.toString(), DELETE_BATCH_SIZE.toString()),
                    )
                    if (deleted <= 0) break
                    rowsDeleted += deleted
                }
                // Integer division truncates, so 2_499_999 ns reports 2 ms.
                val durationMs = (nanoTime() - startTime) / 1_000_000
                PruneResult.Pruned(
                    rowsBefore = totalRows,
                    rowsDeleted = rowsDeleted,
                    durationMs = durationMs,
                    molocoVersion = sdkVersion,
                )
            }
        } catch (e: Exception) {
            // Open failures land here too, because databaseOpener is called inside try.
            PruneResult.Failed(error = e, rowsDeleted = rowsDeleted)
        }
    }
}
