/*
 * Runnable that carries a QueryInterceptorDatabase, a SupportSQLiteQuery and a
 * QueryInterceptorProgram. When run, it passes all three to one of two static methods on
 * QueryInterceptorDatabase, chosen by an opcode fixed at construction.
 */
package unnamed;

import androidx.room.QueryInterceptorDatabase;
import androidx.room.QueryInterceptorProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

public final class QueryInterceptorRunnable implements Runnable {
    public final int opcode;
    public final QueryInterceptorDatabase database;
    public final SupportSQLiteQuery query;
    public final QueryInterceptorProgram program;

    public QueryInterceptorRunnable(QueryInterceptorDatabase queryInterceptorDatabase, SupportSQLiteQuery supportSQLiteQuery, QueryInterceptorProgram queryInterceptorProgram, int i) {
        this.opcode = i;
        this.database = queryInterceptorDatabase;
        this.query = supportSQLiteQuery;
        this.program = queryInterceptorProgram;
    }

    @Override
    public final void run() {
        int i = this.opcode;
        QueryInterceptorProgram queryInterceptorProgram = this.program;
        SupportSQLiteQuery supportSQLiteQuery = this.query;
        QueryInterceptorDatabase queryInterceptorDatabase = this.database;
        // Only opcode 0 calls m; every other value, not just 1, calls n. Both receive the same
        // three arguments in the same order.
        switch (i) {
            case 0:
                QueryInterceptorDatabase.m(queryInterceptorDatabase, supportSQLiteQuery, queryInterceptorProgram);
                return;
            default:
                QueryInterceptorDatabase.n(queryInterceptorDatabase, supportSQLiteQuery, queryInterceptorProgram);
                return;
        }
    }
}
