/*
 * Pushes each foreground or background change to every FirebaseRemoteConfig held in
 * RemoteConfigRegistry's configs map.
 */
package unnamed;

import com.google.android.gms.common.api.internal.BackgroundDetector;
import com.google.android.gms.common.util.Clock;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Updates the Remote Config background state as it changes.
 */
public final class RemoteConfigBackgroundListener implements BackgroundDetector.BackgroundStateChangeListener {
    public static final AtomicReference cachedRef = new AtomicReference<>();

    @Override
    public final void onBackgroundStateChanged(boolean background) {
        Clock clock = RemoteConfigRegistry.clock;
        // The RemoteConfigRegistry class lock is held for the whole loop, so code locking on that
        // class cannot change the map mid-iteration and every config gets the same state.
        synchronized(RemoteConfigRegistry.class) {
            Iterator iterator = RemoteConfigRegistry.configs.values().iterator();

            while(iterator.hasNext()) {
                FirebaseRemoteConfig remoteConfig = (FirebaseRemoteConfig)iterator.next();
                remoteConfig.setConfigUpdateBackgroundState(background);
            }

        }
    }
}
