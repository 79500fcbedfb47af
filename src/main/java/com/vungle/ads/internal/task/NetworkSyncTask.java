/*
 * Runs a background job that gets a network client from a provider bound to the stored context,
 * calls its sync, and returns 0 once that call returns.
 */
package com.vungle.ads.internal.task;

import android.content.Context;
import android.os.Bundle;

import com.vungle.ads.internal.network.NetworkClient;
import com.vungle.ads.internal.util.PathProvider;

import unnamed.LazyFactory;
import unnamed.LazyThreadSafetyMode;

public final class NetworkSyncTask implements Job {
    public final Context context;

    public NetworkSyncTask(Context context, PathProvider pathProvider) {
        // Calling getClass() on each argument throws NullPointerException for null input, so
        // construction fails before the field is set.
        context.getClass();
        pathProvider.getClass();
        this.context = context;
    }

    @Override
    public final int onRunJob(Bundle bundle, JobRunner jobRunner) {
        bundle.getClass();
        jobRunner.getClass();
        ((NetworkClient) LazyFactory.lazy(LazyThreadSafetyMode.SYNCHRONIZED, new NetworkClientProvider(this.context)).getValue()).sync();
        return 0;
    }
}
