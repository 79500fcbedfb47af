/*
 * Completion callback for an on-disconnect set-value request. It turns the returned code and
 * message into a DatabaseError, passes that error to Repo.d together with the operation name and
 * path, and finally calls repo.i with the completion listener.
 */
package unnamed;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.core.Path;
import com.google.firebase.database.core.Repo;
import com.google.firebase.database.snapshot.Node;

public final class OnDisconnectSetValueListener implements RequestResultListener {
    public final DatabaseReference.CompletionListener completionListener;
    public final Path path;
    public final Repo repo;
    public final Node snapshot;

    public OnDisconnectSetValueListener(Repo repo, Path path, Node node, DatabaseReference.CompletionListener completionListener) {
        this.repo = repo;
        this.path = path;
        this.snapshot = node;
        this.completionListener = completionListener;
    }

    @Override
    public final void onComplete(String code, String message) {
        DatabaseError error = Repo.c(code, message);
        Repo repo = this.repo;
        Path path = this.path;
        Repo.d(repo, "onDisconnect().setValue", path, error);
        // The stored snapshot is passed with the path to repo.e.c only when the error is null; the
        // listener call below runs in both cases.
        if (error == null) {
            repo.e.c(path, this.snapshot);
        }
        repo.i(this.completionListener, error, path);
    }
}
