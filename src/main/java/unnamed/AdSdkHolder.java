/*
 * Keeps process-wide static state for an ad SDK: the application context, a tk instance built on
 * first request, and a cache directory path resolved on first request. appContext has to be
 * assigned before getCacheDirPath is first called, because the directory lives under
 * appContext.getFilesDir().
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.sdk.component.wuh.ez.tk;
import com.bytedance.sdk.openadsdk.uzo.hxw;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * 穿山甲 广告SDK的全局静态工具类
 */
public abstract class AdSdkHolder {

    public static Context appContext;

    public static String cacheDirPath;

    public static tk configClient;

    /**
     * 获取全局 Config 的 Client
     */
    public static tk getConfigClient() {
        if (configClient == null) {
            tk.ez builder = new tk.ez("v_config");
            configClient = builder
                    .ez(10000L, TimeUnit.MILLISECONDS)
                    .wuh(10000L, TimeUnit.MILLISECONDS)
                    .hxw(10000L, TimeUnit.MILLISECONDS)
                    .ez();
        }
        return configClient;
    }

    /**
     * 获取缓存路径
     */
    public static String getCacheDirPath() {
        if (TextUtils.isEmpty(cacheDirPath)) {
            try {
                File file = new File(appContext.getFilesDir(), "ttad_dir");
                if (!file.exists()) {
                    file.mkdirs();
                }
                cacheDirPath = file.getAbsolutePath();
            } catch (Throwable th) {
                // On any Throwable, such as appContext still being null, the error goes to hxw.ez
                // and the field stays unset, so null is returned and the next call tries again.
                hxw.ez(th, "", "", "", 40, "");
            }
        }
        return cacheDirPath;
    }
}
