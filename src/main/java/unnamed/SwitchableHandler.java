/*
 * One class that stands in for many single-method interfaces. Each method switches on the kind
 * fixed at construction. The kinds cover Bundle conversion of track groups and overrides, JSON
 * encoding of session events to UTF-8 bytes, analytics collectors, container-supplied executors
 * and a version publisher, restoring Bundleable objects, extractor constructors, and player,
 * track-selection and DRM-session notifications. A kind is meaningful only in the method whose
 * switch names it; any other method sends it to that method's default branch. The four static
 * throw helpers end by throwing.
 */
package unnamed;

import android.os.Bundle;
import android.util.Log;

import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;

import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoTimeoutException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.DefaultAnalyticsCollector;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory$ExtensionLoader$ConstructorSupplier;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.ListenerSet;
import com.google.firebase.components.Lazy;
import com.google.firebase.concurrent.ExecutorsRegistrar;
import com.google.firebase.platforminfo.GlobalLibraryVersionRegistrar;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import kotlin.text.Charsets;

public final class SwitchableHandler implements DefaultExtractorsFactory$ExtensionLoader$ConstructorSupplier,
        DefaultExtractorsFactory.ExtensionLoader.ConstructorSupplier, Bundleable.Creator, MappingFunction, DependencyFactory,
        TrackSelector.InvalidationListener, androidx.media3.exoplayer.trackselection.TrackSelector.InvalidationListener,
        DrmSessionManager.DrmSessionReference, androidx.media3.exoplayer.drm.DrmSessionManager.DrmSessionReference,
        EventTransformer, ListenerSet.Event {
    public final int kind;

    public SwitchableHandler(int kind) {
        this.kind = kind;
    }

    /**
     * Every call gives kind 20, the session-event branch of apply; the argument is not stored.
     */
    public SwitchableHandler(EventLogger unused) {
        this.kind = 20;
    }

    /**
     * The value is appended after the message. For example, (5, "count=") throws with "count=5".
     */
    public static void throwIllegalState(Object value, String message) {
        throw new IllegalStateException(message + value);
    }

    /**
     * Appends to the caller's builder before throwing, so the caller's builder is changed as a
     * side effect.
     */
    public static void throwRuntime(Object value, StringBuilder builder) {
        builder.append(value);
        String message = builder.toString();
        throw new RuntimeException(message);
    }

    /**
     * Parts are joined without separators. For example, ("id", 1, 2, 3) gives "id123".
     */
    public static void throwAssertion(String prefix, Object first, Object second, Object third) {
        String message = prefix + first + second + third;
        throw new AssertionError(message);
    }

    /**
     * The generic rethrow lets the checked IOException leave a method that declares no throws
     * clause.
     */
    public static void wrapIoException(String message, Throwable cause) {
        throw rethrow(new IOException(message, cause));
    }

    @Override
    public Object apply(Object value) {
        // Kinds 5 to 8 convert media3 track groups and selection overrides to and from Bundles,
        // and 26 builds the exoplayer2 collector. Any other kind builds the media3 collector, so
        // the value must then be a media3 Clock.
        switch (this.kind) {
            case 5:
                return ((TrackGroupArray) value).toBundle();
            case 6:
                return ((DefaultTrackSelector.SelectionOverride) value).toBundle();
            case 7:
                return TrackGroupArray.fromBundle((Bundle) value);
            case 8:
                return DefaultTrackSelector.SelectionOverride.fromBundle((Bundle) value);
            // Encodes the event to JSON and returns it as UTF-8 bytes. The log line says
            // SESSION_START whatever the event is.
            case 20: {
                SessionEvent2 event = (SessionEvent2) value;
                String json = SessionEventCodec.encoder.encode(event);
                SessionEventType type = SessionEventType.SESSION_START;
                Log.d("FirebaseSessions", "Session Event Type: SESSION_START");
                return json.getBytes(Charsets.UTF_8);
            }
            case 26:
                return new DefaultAnalyticsCollector((Clock) value);
            default:
                return new androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector((androidx.media3.common.util.Clock) value);
        }
    }

    @Override
    public Object create(DependencyContainer container) {
        // Kind 10 gathers every VersionEntry in the container into a publisher. Kinds 21, 22 and
        // 23 read ExecutorsRegistrar a, c and b in that order. Any other kind ignores the
        // container and returns DefaultExecutor.INSTANCE.
        switch (this.kind) {
            case 10: {
                Set publishers = ((ScopedDependencyContainer) container).setOf(QualifiedKey.forClass(VersionEntry.class));
                GlobalLibraryVersionRegistrar registrar = GlobalLibraryVersionRegistrar.getInstance();
                return new VersionInfoPublisher(publishers, registrar);
            }
            case 21:
                return (ScheduledExecutorService) ExecutorsRegistrar.a.get();
            case 22:
                return (ScheduledExecutorService) ExecutorsRegistrar.c.get();
            case 23:
                return (ScheduledExecutorService) ExecutorsRegistrar.b.get();
            default: {
                Lazy lazy = ExecutorsRegistrar.a;
                return DefaultExecutor.INSTANCE;
            }
        }
    }

    @Override
    public Bundleable fromBundle(Bundle bundle) {
        // Kinds 4, 9 and 12 restore parameters, a selection override and device info. Any other
        // kind restores an ExoPlaybackException.
        switch (this.kind) {
            case 4:
                return com.google.android.exoplayer2.trackselection.DefaultTrackSelector.Parameters.a(bundle);
            case 9:
                return com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride.a(bundle);
            case 12:
                return DeviceInfo.a(bundle);
            default:
                return ExoPlaybackException.a(bundle);
        }
    }

    @Override
    public Constructor getConstructor() {
        // Kinds 0 and 2 use the exoplayer2 factory, and 1 uses the media3 b(). Any other kind,
        // including values above 2, returns the media3 c().
        switch (this.kind) {
            case 0:
                return com.google.android.exoplayer2.extractor.DefaultExtractorsFactory.b();
            case 1:
                return DefaultExtractorsFactory.b();
            case 2:
                return com.google.android.exoplayer2.extractor.DefaultExtractorsFactory.c();
            default:
                return DefaultExtractorsFactory.c();
        }
    }

    @Override
    public void invoke(Object override) {
        Player.Listener listener = (Player.Listener) override;
        // Kind 28 reports a processed seek. Every other kind reports a player error wrapping a
        // timeout exception, newly built on each call.
        switch (this.kind) {
            case 28:
                listener.onSeekProcessed();
                return;
            default:
                listener.onPlayerError(ExoPlaybackException.createForUnexpected(new ExoTimeoutException(1), 1003));
                return;
        }
    }

    @Override
    public void onTrackSelectionsInvalidated() {
        // Kind 14 calls the exoplayer2 helper; every other kind calls the media3 one.
        switch (this.kind) {
            case 14:
                DownloadHelper.d();
                return;
            default:
                androidx.media3.exoplayer.offline.DownloadHelper.b();
                return;
        }
    }

    @Override
    public void release() {
        // Kind 16 calls the exoplayer2 release helper; every other kind calls the media3 one.
        switch (this.kind) {
            case 16:
                DrmSessionManager.DrmSessionReference.a();
                return;
            default:
                androidx.media3.exoplayer.drm.DrmSessionManager.DrmSessionReference.b();
                return;
        }
    }

    /**
     * The unchecked cast to T lets a checked throwable escape. The method never returns; its
     * return type exists only so callers can write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
