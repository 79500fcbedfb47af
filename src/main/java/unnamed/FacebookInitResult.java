/*
 * An InitResult that always reports failure: isSuccess returns false, and getMessage builds its
 * text from the stored Throwable through DynamicLoaderFactory.createErrorMessage each time it is
 * called.
 */
package unnamed;

import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.internal.dynamicloading.DynamicLoaderFactory;

public final class FacebookInitResult implements AudienceNetworkAds.InitResult {

    public final Throwable error;

    public FacebookInitResult(Throwable error) {
        this.error = error;
    }

    @Override
    public boolean isSuccess() {
        return false;
    }

    @Override
    public String getMessage() {
        return DynamicLoaderFactory.createErrorMessage(error);
    }
}
