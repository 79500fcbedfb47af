/*
 * Pairs a logger with a fixed list of two package names, which every instance takes from the
 * shared static default.
 */
package unnamed;

import co.gartelor.sdk.api.GartelorLogger;

import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;

public final class TrustedPackages {
    public static final List<String> defaultPackageNames = CollectionsKt.listOf(new String[]{"com.freecash.app2", "com.freecash.twa"});
    public final GartelorLogger logger;
    public final List<String> packageNames;

    public TrustedPackages(GartelorLogger logger) {
        // A null logger throws NullPointerException here, before any field is set.
        Objects.requireNonNull(logger);
        Objects.requireNonNull(defaultPackageNames);
        this.logger = logger;
        // Assigned by reference, so all instances share one list object.
        this.packageNames = defaultPackageNames;
    }
}
