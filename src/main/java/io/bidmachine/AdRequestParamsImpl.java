/*
 * Presents ad request parameters, targeting info and data restrictions as UnifiedRequestParams; it
 * adds no logic and passes all three unchanged to its superclass constructor.
 */
package io.bidmachine;

import io.bidmachine.models.DataRestrictions;
import io.bidmachine.models.TargetingInfo;
import io.bidmachine.unified.UnifiedRequestParams;

public final class AdRequestParamsImpl extends UnifiedAdRequestParamsImpl implements UnifiedRequestParams {
     public AdRequestParamsImpl(AdRequestParameters adRequestParameters, TargetingInfo targetingInfo, DataRestrictions dataRestrictions) {
         super(adRequestParameters, targetingInfo, dataRestrictions);
     }
}
