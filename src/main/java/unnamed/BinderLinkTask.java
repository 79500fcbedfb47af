/*
 * Runs once a binder arrives for a held connection. It builds the service interface from the
 * binder, registers the connection's death recipient, then clears the connecting flag and runs the
 * tasks that were queued while connecting.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public final class BinderLinkTask extends CompletionListener {
    public final IBinder binder;
    public final ConnectionHolder holder;
    public BinderLinkTask(ConnectionHolder holder, IBinder binder) {
        this.binder = binder;
        this.holder = holder;
    }

    @Override
    public final void onComplete() {
        BinderConnection connection = this.holder.connection;

        connection.service = (IInterface) connection.interfaceFactory.create(this.binder);
        TaggedLogger logger = connection.logger;
        logger.debug("linkToDeath");

        // A failed link is only logged. The service stays set and the queued tasks still run.
        try {
            connection.service.asBinder().linkToDeath(connection.deathRecipient, 0);
        } catch (RemoteException error) {
            logger.error(error, "linkToDeath failed");
        }

        connection.connecting = false;
        // Only the tasks queued before this point are run
        ArrayList pendingTasks = connection.pendingTasks;
        int size = pendingTasks.size();
        for (int index = 0; index < size; index++) {
            Runnable task = (Runnable) pendingTasks.get(index);
            task.run();
        }

        // The whole list is cleared after the loop, so any task added while the loop runs is
        // dropped without running.
        connection.pendingTasks.clear();
    }
}
