/*
 * Contract that takes media info, a track and a waterfall flag and returns the resolved track.
 */
package unnamed;

public interface TrackResolver {

    TrackInfo resolve(MediaInfo mediaInfo, TrackInfo trackInfo, boolean isWaterfall);
}
