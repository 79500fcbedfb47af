/*
 * Wraps a BidMachineAd as an AdReference, keeping it in a final field.
 */
package io.bidmachine;

public final class BidMachineAdWrapper implements AdReference {
    public final BidMachineAd bidMachineAd;

    public BidMachineAdWrapper(BidMachineAd bidMachineAd) {
        this.bidMachineAd = bidMachineAd;
    }
}
