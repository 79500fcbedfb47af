/*
 * Bridges Android lifecycle callbacks into a coroutine producer. Each state change from an
 * observed LifecycleOwner is handed, with its source and event, to a static helper along with the
 * stored producer scope.
 */
package io.cloudx.sdk.internal.common.service;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import kotlinx.coroutines.channels.ProducerScope;

public final class AppLifecycleObserver implements LifecycleEventObserver {

    /**
     * Held for the observer's whole life, so every event is forwarded with the same scope.
     */
    public final ProducerScope producerScope;

    public AppLifecycleObserver(ProducerScope producerScope) {
        this.producerScope = producerScope;
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        AppLifecycleEventsKt$processLifecycleEvents$1.forwardProcessEvent(producerScope, source, event);
    }
}
