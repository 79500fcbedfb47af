// Stand-in for BidMachine's auction result (the network's SDK is served only as an AAR): what the
// winning bid carried.
package io.bidmachine.models;

public interface AuctionResult {
    String getCreativeId();
}
