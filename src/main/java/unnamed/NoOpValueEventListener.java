/*
 * Firebase ValueEventListener whose data-change and cancellation callbacks both do nothing, so
 * every event it receives is ignored.
 */
package unnamed;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public final class NoOpValueEventListener implements ValueEventListener {
    @Override
    public final void onCancelled(DatabaseError databaseError) {
    }

    @Override
    public final void onDataChange(DataSnapshot dataSnapshot) {
    }
}
