/*
 * Runs one context-bound task chosen by kind. Kind 0 passes the target, as an InstallInfoProvider,
 * to InstallInfoProvider.collect with the context. Any other kind requests app set ID info and
 * registers a success listener built around the target as an AppSetIdStore. The target is cast by
 * kind, so it must match the kind given.
 */
package io.bidmachine;

import android.content.Context;

import com.google.android.gms.appset.AppSet;

import io.bidmachine.internal.SafeTask;

import unnamed.AppSetIdStore;

public final class ContextTaskRunner implements SafeTask {
     public final int kind;
     public final Object target;

     public final Context context;

    public ContextTaskRunner(int kind, Context context, Object target) {
        this.kind = kind;
        this.target = target;
        this.context = context;
    }

    @Override
    public final void runSafely() {
        Context context = this.context;
        switch (this.kind) {
            case 0:
                InstallInfoProvider.collect((InstallInfoProvider) this.target, context);
                return;
            default:
                AppSetIdStore appSetIdStore = (AppSetIdStore) this.target;
                // Null check on the store before the listener is registered; the lookup is
                // asynchronous, so only its success path reaches the store.
                appSetIdStore.getClass();
                AppSet.getClient(context).getAppSetIdInfo().addOnSuccessListener(new com.facebook.ads.a(appSetIdStore, 13));
                return;
        }
    }
}
