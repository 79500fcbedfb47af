// Stand-in for the Moloco SDK's init outcome (the network's SDK is served only as an AAR).
package com.moloco.sdk.publisher;

public final class MolocoInitStatus {
    private final boolean successful;
    private final String description;

    MolocoInitStatus(boolean successful, String description) {
        this.successful = successful;
        this.description = description;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getDescription() {
        return description;
    }
}
