/*
 * Supplier whose get switches on a selector fixed at construction. It returns a bitmap loader,
 * session manager or load control from either player library, a bidmachine player component, a
 * random identifier string, or a video frame processor factory loaded by reflection. Selector 5
 * always throws IllegalStateException.
 */
package unnamed;

import android.util.Base64;

import androidx.media3.datasource.DataSourceBitmapLoader;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.analytics.DefaultPlaybackSessionManager;

import java.util.Objects;

public final class SwitchingSupplier implements ValueSupplier {
    public final int selector;

    public SwitchingSupplier(int selector) {
        this.selector = selector;
    }

    @Override
    public final Object get() {
        switch (this.selector) {
            case 0:
                return DataSourceBitmapLoader.b();
            case 1:
                return DefaultPlaybackSessionManager.a();
            case 2:
                return androidx.media3.exoplayer.analytics.DefaultPlaybackSessionManager.a();
            case 3:
                return new DefaultLoadControl();
            case 4:
                return new androidx.media3.exoplayer.DefaultLoadControl();
            case 5:
                throw new IllegalStateException();
            case 6:
                return new io.bidmachine.media3.exoplayer.j();
            case 7: {
                // Twelve random bytes from a shared random source make 16 Base64 data characters,
                // with no padding because 12 is a multiple of 3. Each call returns a new value.
                byte[] bytes = new byte[12];
                io.bidmachine.media3.exoplayer.analytics.g.i.nextBytes(bytes);
                return Base64.encodeToString(bytes, 10);
            }
            default: {
                // The effect module is optional, so its factory is loaded by reflection
                io.bidmachine.media3.exoplayer.video.j factory = null;
                try {
                    // A failure in the class lookup, the construction or the build call reaches
                    // the same catch.
                    Class<?> builderClass = Class.forName("io.bidmachine.media3.effect.DefaultVideoFrameProcessor$Factory$Builder");
                    Object builder = builderClass.getConstructor().newInstance();
                    Object built = builderClass.getMethod("build").invoke(builder);
                    // A null build result throws NullPointerException, which the catch also takes.
                    // factory then stays null and is returned if Failures.handle returns normally.
                    Objects.requireNonNull(built);
                    factory = (io.bidmachine.media3.exoplayer.video.j) built;
                } catch (Exception e) {
                    Failures.handle(e);
                }
                return factory;
            }
        }
    }
}
