// Stand-in for the partner-namespaced Open Measurement SDK (not served by any registry): the
// obstruction purposes the SDK names.
package com.iab.omid.library.cloudxio.adsession;

public enum FriendlyObstructionPurpose {
    VIDEO_CONTROLS,
    CLOSE_AD,
    NOT_VISIBLE,
    OTHER
}
