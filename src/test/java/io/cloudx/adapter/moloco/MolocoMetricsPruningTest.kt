/*
 * Checks that the Moloco metrics backlog pruner trims the on-disk events table down to its newest
 * rows. The first test seeds 2,100 rows and runs a full SDK initialization with a Moloco bidder.
 * The second calls prune directly to cover version gating, the not-needed case, deletion of the
 * oldest rows, and skipping an unknown schema. queue writes the table, ids reads the ids back, and
 * the database is deleted after each test so every test starts without one.
 */
package io.cloudx.adapter.moloco

import android.database.sqlite.SQLiteDatabase
import io.cloudx.adapter.context
import io.cloudx.adapter.moloco.MolocoMetricsBacklogPruner.PruneResult
import io.cloudx.sdk.CloudXTestSupport
import io.cloudx.sdk.internal.AdNetwork
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MolocoMetricsPruningTest {
    /**
     * The tests expect the pruner to act on this database file in the app's databases directory.
     */
    private val path = context.getDatabasePath("metrics-db")

    @After
    fun removeDatabase() {
        // The second test also calls this midway, so it can reseed the file with a different
        // schema.
        SQLiteDatabase.deleteDatabase(path)
    }

    /** Moloco's metrics queue holding [rows] events, or a table of other [columns]. */
    private fun queue(rows: Int, columns: String = "name TEXT, timestamp INTEGER, eventType TEXT, data BLOB, tags TEXT") {
        // A fresh test app may have no databases directory yet, so it is created before the open
        // below.
        path.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
            db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, $columns)")
            // AUTOINCREMENT gives ids 1 to rows in insert order, so the oldest rows have the
            // lowest ids; for example, queue(10) yields ids 1 to 10.
            repeat(rows) { db.execSQL("INSERT INTO events (name) VALUES ('e$it')") }
        }
    }

    /**
     * Opened read-only so the check cannot change the file; each list element advances the cursor
     * one row, giving the ids in ascending order.
     */
    private fun ids(): List<Long> = SQLiteDatabase.openDatabase(path.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
        db.rawQuery("SELECT id FROM events ORDER BY id", null).use { c -> List(c.count) { c.moveToNext(); c.getLong(0) } }
    }

    @Test
    fun theMolocoAdapterPrunesTheBacklogBeforeMolocoStarts() {
        queue(2_100)
        val support = CloudXTestSupport()
        support.backend.addBidder(support.appKey, "moloco", JSONObject().put("appKey", "moloco-key"))
        try {
            support.initialize()
            assertTrue(support.sdkContext.adapterReadiness.isReady(AdNetwork.Moloco))
        } finally {
            support.close()
        }
        val left = ids()
        // Ids 1 to 100 were deleted. With 2,001 rows starting at 101, the last id is at least
        // 2,101, so at least one row was added after the seeded 2,100.
        assertEquals(2_001, left.size)
        assertEquals(101L, left.first())
    }

    @Test
    fun keepsTheNewestRowsOnlyForAffectedVersionsAndTheKnownSchema() {
        // No database exists yet at this point, and the result is Skipped.
        assertTrue(MolocoMetricsBacklogPruner.prune(context, "4.13.0") is PruneResult.Skipped)
        queue(10)
        // The table exists and 10 rows exceed the limit of 3, yet version 4.14.0 is still Skipped,
        // so only the version decides this case.
        assertTrue(MolocoMetricsBacklogPruner.prune(context, "4.14.0", maxRetained = 3) is PruneResult.Skipped)
        // At exactly maxRetained (10 of 10), nothing is deleted and NotNeeded carries the row
        // count.
        assertEquals(PruneResult.NotNeeded(10), MolocoMetricsBacklogPruner.prune(context, "4.11.0", maxRetained = 10))

        // With 10 rows and 3 kept, the 7 oldest rows (ids 1 to 7) go, leaving 8, 9 and 10.
        val pruned = MolocoMetricsBacklogPruner.prune(context, "4.11.0", maxRetained = 3) as PruneResult.Pruned
        assertEquals(10L to 7L, pruned.rowsBefore to pruned.rowsDeleted)
        assertEquals(listOf(8L, 9L, 10L), ids())

        removeDatabase()
        // A table with only a name column is not the expected schema, so prune skips it even
        // though it is over the limit.
        queue(10, columns = "name TEXT")
        assertTrue(MolocoMetricsBacklogPruner.prune(context, "4.11.0", maxRetained = 3) is PruneResult.Skipped)
        assertEquals(10, ids().size)
    }
}
