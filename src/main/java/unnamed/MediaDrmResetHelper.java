/*
 * Wraps an instanceof check for MediaDrmResetException; a null throwable gives false.
 */
package unnamed;

import android.media.MediaDrmResetException;

import androidx.annotation.DoNotInline;
import androidx.annotation.Nullable;

public abstract class MediaDrmResetHelper {

  @DoNotInline
  public static boolean isMediaDrmReset(@Nullable Throwable throwable) {
    return throwable instanceof MediaDrmResetException;
  }
}
