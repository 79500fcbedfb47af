// Stand-in for androidx.browser's Custom Tabs (served only as an AAR): the members the SDK calls,
// opening the URL with a plain ACTION_VIEW intent.
package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CustomTabsIntent {
    public final Intent intent = new Intent(Intent.ACTION_VIEW);

    public void launchUrl(Context context, Uri url) {
        intent.setData(url);
        context.startActivity(intent);
    }

    public static final class Builder {
        private boolean urlBarHiding;

        public Builder setUrlBarHidingEnabled(boolean enabled) {
            urlBarHiding = enabled;
            return this;
        }

        public CustomTabsIntent build() {
            CustomTabsIntent tabs = new CustomTabsIntent();
            tabs.intent.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", urlBarHiding);
            return tabs;
        }
    }
}
