/*
 * Holds an HTTP client and linking settings, and builds one fetch call whose timeout and flag come
 * from a bit mask.
 */
package unnamed;

import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

public final class FetchClient {
    public final HttpClient client;
    public final LinkingStrategyManager settings;

    public FetchClient(HttpClient httpClient, LinkingStrategyManager linkingStrategyManager) {
        // getClass() on each argument throws NullPointerException at construction when a null is
        // passed.
        httpClient.getClass();
        linkingStrategyManager.getClass();
        this.client = httpClient;
        this.settings = linkingStrategyManager;
    }

    public static Object fetch$default(FetchClient fetchClient, String str, Function1 function1, SuspendFrame suspendFrame, int i) {
        Map emptyMap = MapsKt.emptyMap();
        boolean z = false;
        // Bit 16 of i picks a 30000 timeout, otherwise 60000, and bit 32 sets z, which is passed
        // as retryWithBackoff's second argument; so i = 48 gives 30000 and true, and i = 0 gives
        // 60000 and false.
        int i2 = (i & 16) != 0 ? 30000 : 60000;
        if ((i & 32) != 0) {
            z = true;
        }
        CallbackCleanupAction callbackCleanupAction = CallbackCleanupAction.INSTANCE;
        HttpClient httpClient = fetchClient.client;
        String str2 = fetchClient.settings.fallbackStrategy;
        httpClient.getClass();
        // The settings' fallbackStrategy, the empty map and the chosen timeout all go into the
        // lambda that retryWithBackoff runs.
        return httpClient.retryWithBackoff(str, z, new SourceFetchLambda(httpClient, str2, str, 1, null, emptyMap, i2, callbackCleanupAction, null, function1, null), suspendFrame);
    }
}
