// Stand-in for Meta Audience Network's ad (the network's SDK is served only as an AAR).
package com.facebook.ads;

public interface Ad {
    void destroy();
}
