/*
 * A callback told when a Provider becomes available, receiving that provider.
 */
package unnamed;

import com.google.firebase.inject.Provider;

public interface ProviderListener {
    void onProviderAvailable(Provider provider);
}
