/*
 * Turns SharedPreferences change callbacks into calls on a static helper. Each call passes the key
 * set and producer scope fixed at construction together with the changed preferences and key.
 */
package io.cloudx.sdk.internal.debugger;

import android.content.SharedPreferences;

import java.util.Set;

import kotlinx.coroutines.channels.ProducerScope;

public final class IabPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The same set instance goes along with every change; the listener filters no keys itself.
     */
    public final Set keys;

    public final ProducerScope producerScope;

    public IabPreferenceListener(Set keys, ProducerScope producerScope) {
        this.keys = keys;
        this.producerScope = producerScope;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // On newer Android versions the key can be null when the preferences are cleared.
        IabPreferenceChangesKt$iabPreferenceChanges$1.onPreferenceChanged(keys, producerScope, sharedPreferences, key);
    }
}
