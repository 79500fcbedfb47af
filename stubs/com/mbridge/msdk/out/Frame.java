// Stand-in for Mintegral's native frame (the network's SDK is served only as an AAR).
package com.mbridge.msdk.out;

public class Frame {}
