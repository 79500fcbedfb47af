/*
 * A combined callback set for SurfaceHolder events (created, changed, destroyed) and
 * SurfaceTexture events (available, updated, destroyed), so one object can serve either surface
 * type.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

public interface SurfaceCallbacks {
    void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height);

    void surfaceDestroyed(SurfaceHolder t);

    void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3);

    boolean onSurfaceTextureDestroyed(SurfaceTexture surface);

    void onSurfaceTextureUpdated(SurfaceTexture surface);

    void surfaceCreated(SurfaceHolder surfaceHolder);
}
