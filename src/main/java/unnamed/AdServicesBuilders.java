/*
 * Static helpers that build Android ad-selection impression reports, web source and trigger
 * registration builders, and a SurfaceSyncGroup, or set a background-start mode on
 * ActivityOptions. None of them holds state. The builder and request helpers pass their arguments
 * straight to the platform constructors and return the new object.
 */
package unnamed;

import android.adservices.adselection.AdSelectionConfig;
import android.adservices.adselection.ReportImpressionRequest;
import android.adservices.measurement.WebSourceParams;
import android.adservices.measurement.WebSourceRegistrationRequest;
import android.adservices.measurement.WebTriggerParams;
import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.app.ActivityOptions;
import android.net.Uri;
import android.window.SurfaceSyncGroup;

import java.util.List;

public abstract class AdServicesBuilders {
    /**
     * noOp, skip, pass and idle all have empty bodies, so calling them any number of times, in any
     * order, has no effect.
     */
    public static void noOp() {
    }
    public static void skip() {
    }

    public static ReportImpressionRequest newReportImpressionRequest(long adSelectionId, AdSelectionConfig config) {
        return new ReportImpressionRequest(adSelectionId, config);
    }

    public static WebSourceParams.Builder newWebSourceParamsBuilder(Uri uri) {
        return new WebSourceParams.Builder(uri);
    }

    public static WebSourceRegistrationRequest.Builder newWebSourceRegistrationBuilder(List<WebSourceParams> sourceParams, Uri topOrigin) {
        return new WebSourceRegistrationRequest.Builder(sourceParams, topOrigin);
    }

    public static WebTriggerParams.Builder newWebTriggerParamsBuilder(Uri uri) {
        return new WebTriggerParams.Builder(uri);
    }

    public static WebTriggerRegistrationRequest.Builder newWebTriggerRegistrationBuilder(List<WebTriggerParams> triggerParams, Uri destination) {
        return new WebTriggerRegistrationRequest.Builder(triggerParams, destination);
    }

    /**
     * Passes a fixed mode constant to the setter and returns the setter's result. The constant
     * differs from the one used by setBackgroundStartAllowed.
     */
    public static ActivityOptions setBackgroundStartAlways(ActivityOptions options) {
        return options.setPendingIntentBackgroundActivityStartMode(3);
    }

    public static SurfaceSyncGroup newSurfaceSyncGroup() {
        // Each call creates a new group, but every group made here carries the same fixed name.
        return new SurfaceSyncGroup("exo-sync-b-334901521");
    }
    public static void pass() {
    }

    public static ActivityOptions setBackgroundStartAllowed(ActivityOptions options) {
        return options.setPendingIntentBackgroundActivityStartMode(1);
    }
    public static void idle() {
    }
}
