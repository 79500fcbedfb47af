/*
 * Decodes three nesting levels, each with its own ProtoWireReader. The top level holds
 * length-delimited field 1 entries. Each entry holds a key string in field 1 and a value message
 * in field 2, and the value message yields a Boolean or a String. Decoded pairs go into an
 * insertion-ordered map, and four fixed keys are then read from it and typed against a default
 * SdkPreferences. Apart from the INSTANCE singleton the class has no fields, so one instance
 * serves every call.
 */
package unnamed;

import java.io.File;
import java.util.LinkedHashMap;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.jvm.functions.Function1;

/**
 * Reads a length-delimited wire-format file into SdkPreferences. Settings that are missing or of
 * the wrong type fall back to defaults.
 */
public final class LegacyPreferencesReader implements Function1 {
    public static final LegacyPreferencesReader INSTANCE = new LegacyPreferencesReader();

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object input) {
        Boolean limitAdTracking;
        Boolean pollingEnabled;
        String lastAccountId;
        String linkingStrategy;
        File file = (File) input;
        // The whole file is read into memory; a read failure propagates out of invoke rather than
        // falling back to defaults.
        byte[] bytes = kotlin.io.FilesKt.readBytes(file);
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        ProtoWireReader reader = new ProtoWireReader(bytes);
        while (reader.position < bytes.length) {
            // A tag varint packs the field number above the low 3 bits and the wire type in them;
            // tag 10 gives field 1 with wire type 2, a length-delimited value.
            long tag = (long) reader.readVarint();
            Pair tagPair = TuplesKt.to(Integer.valueOf((int) (tag >>> 3)), Integer.valueOf((int) (tag & ((long) 7))));
            int fieldNumber = ((Number) tagPair.component1()).intValue();
            int wireType = ((Number) tagPair.component2()).intValue();
            if (fieldNumber == 1 && wireType == 2) {
                int entryLength = (int) reader.readVarint();
                // The entry's bytes are copied out and the outer position is moved past them, so
                // the entry gets its own reader starting at zero; a length running past the buffer
                // makes copyOfRange throw.
                byte[] entryBytes = kotlin.collections.ArraysKt.copyOfRange(bytes, reader.position, reader.position + entryLength);
                reader.position += entryLength;
                ProtoWireReader entryReader = new ProtoWireReader(entryBytes);
                // key and value start as null for each entry, so nothing carries over from an
                // earlier entry.
                String key = null;
                Object value = null;
                while (entryReader.position < entryBytes.length) {
                    long entryTag = (long) entryReader.readVarint();
                    Pair entryTagPair = TuplesKt.to(Integer.valueOf((int) (entryTag >>> 3)), Integer.valueOf((int) (entryTag & ((long) 7))));
                    int entryField = ((Number) entryTagPair.component1()).intValue();
                    int entryWireType = ((Number) entryTagPair.component2()).intValue();
                    if (entryField == 1 && entryWireType == 2) {
                        int keyLength = (int) entryReader.readVarint();
                        byte[] keyBytes = kotlin.collections.ArraysKt.copyOfRange(entryBytes, entryReader.position, entryReader.position + keyLength);
                        entryReader.position += keyLength;
                        // decodeToString decodes as UTF-8; if the key field appears twice, the
                        // later one wins.
                        key = kotlin.text.StringsKt.decodeToString(keyBytes);
                    } else if (entryField == 2 && entryWireType == 2) {
                        int valueLength = (int) entryReader.readVarint();
                        byte[] valueBytes = kotlin.collections.ArraysKt.copyOfRange(entryBytes, entryReader.position, entryReader.position + valueLength);
                        entryReader.position += valueLength;
                        ProtoWireReader valueReader = new ProtoWireReader(valueBytes);
                        // The value is the first boolean (field 1) or string (field 5) found in it
                        value = null;
                        while (valueReader.position < valueBytes.length) {
                            long valueTag = (long) valueReader.readVarint();
                            Pair valueTagPair = TuplesKt.to(Integer.valueOf((int) (valueTag >>> 3)), Integer.valueOf((int) (valueTag & ((long) 7))));
                            int valueField = ((Number) valueTagPair.component1()).intValue();
                            int valueWireType = ((Number) valueTagPair.component2()).intValue();
                            // Field 1 is read as a varint without checking its wire type, and any
                            // nonzero value counts as true.
                            if (valueField == 1) {
                                value = Boolean.valueOf(valueReader.readVarint() != 0);
                                break;
                            } else if (valueField == 5) {
                                // Field 5 is read as a length prefix followed by that many bytes.
                                int stringLength = (int) valueReader.readVarint();
                                byte[] stringBytes = kotlin.collections.ArraysKt.copyOfRange(valueBytes, valueReader.position, valueReader.position + stringLength);
                                valueReader.position += stringLength;
                                value = kotlin.text.StringsKt.decodeToString(stringBytes);
                                break;
                            } else {
                                // Other fields are skipped by their wire type, so the scan
                                // continues at the next tag.
                                valueReader.skipField(valueWireType);
                            }
                        }
                    } else {
                        entryReader.skipField(entryWireType);
                    }
                }
                // Entries without both a key and a recognised value are dropped; a later entry
                // with the same key replaces the earlier one.
                if (!(key == null || value == null)) {
                    linkedHashMap.put(key, value);
                }
            } else {
                reader.skipField(wireType);
            }
        }
        // A fresh default instance supplies the fallback for each setting that is absent or has
        // the wrong type.
        SdkPreferences defaults = new SdkPreferences();
        Object limitAdTrackingValue = linkedHashMap.get("is_limit_ad_tracking");
        if (limitAdTrackingValue instanceof Boolean) {
            limitAdTracking = (Boolean) limitAdTrackingValue;
        } else {
            limitAdTracking = null;
        }
        // A string stored under this key fails the instanceof check, so the default is used.
        boolean limitAdTrackingEnabled = limitAdTracking != null ? limitAdTracking.booleanValue() : defaults.limitAdTracking;
        Object pollingValue = linkedHashMap.get("notification_polling_enabled");
        if (pollingValue instanceof Boolean) {
            pollingEnabled = (Boolean) pollingValue;
        } else {
            pollingEnabled = null;
        }
        boolean notificationPollingEnabled = pollingEnabled != null ? pollingEnabled.booleanValue() : defaults.notificationPollingEnabled;
        Object accountValue = linkedHashMap.get("last_account_id");
        if (accountValue instanceof String) {
            lastAccountId = (String) accountValue;
        } else {
            lastAccountId = null;
        }
        // Only a missing or non-String value takes the default; an empty string is kept as is.
        if (lastAccountId == null) {
            lastAccountId = defaults.lastAccountId;
        }
        Object strategyValue = linkedHashMap.get("linking_strategy");
        if (strategyValue instanceof String) {
            linkingStrategy = (String) strategyValue;
        } else {
            linkingStrategy = null;
        }
        if (linkingStrategy == null) {
            linkingStrategy = defaults.linkingStrategy;
        }
        // The constructor arguments are in this order: account, strategy, ad tracking, polling.
        return new SdkPreferences(lastAccountId, linkingStrategy, limitAdTrackingEnabled, notificationPollingEnabled);
    }
}
