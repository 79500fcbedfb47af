/*
 * Declares the persistence operations a database client relies on. It covers saving and applying
 * user overwrites and merges by write id and path, and tracking queries through active, inactive
 * and complete states along with their key sets. It also covers reading, updating and overwriting
 * cached server data, shutting down, and running a Callable inside a transaction.
 */
package unnamed;

import com.google.firebase.database.core.Path;
import com.google.firebase.database.core.view.QuerySpec;
import com.google.firebase.database.snapshot.Node;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

public interface PersistenceManager {

    public void saveUserOverwrite(long writeId, CompoundUpdate newData, Path path);

    public void saveMerge(Path path, Node merge, long writeId);

    public void applyUserOverwrite(Path path, CompoundUpdate newData);

    public void applyUserMerge(Path path, CompoundUpdate newData);

    public void deleteTrackedQuery(long id);

    public List loadTrackedQueries();

    public void setQueryActive(QuerySpec query);

    public void setQueryInactive(QuerySpec query);

    public void setQueryComplete(QuerySpec query);

    public void updateTrackedQueryKeys(QuerySpec query, HashSet queryIds, HashSet toRemove);

    public void pruneTrackedKeys(QuerySpec query, HashSet queryIds);

    public void updateServerCache(QuerySpec query, Node node);

    public void overwriteServerCache(Path path, Node node);

    public ServerCacheView getServerCache(QuerySpec query);

    public void shutdown();

    public Object runInTransaction(Callable callable);
}
