// Stand-in for Mintegral's AdChoices view (the network's SDK is served only as an AAR).
package com.mbridge.msdk.widget;

import android.content.Context;
import android.view.View;
import com.mbridge.msdk.out.Campaign;

public class MBAdChoice extends View {
    private Campaign campaign;

    public MBAdChoice(Context context) {
        super(context);
    }

    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }
}
