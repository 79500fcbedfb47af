/*
 * Converts BridgeLogPayload to and from kotlinx.serialization structures made of four required
 * string elements: level, tag, message and timestamp, at indices 0 to 3. The static block builds
 * the single INSTANCE and a shared descriptor. serialize writes every field in index order.
 * deserialize either reads the fields in order or loops over whatever indices the decoder reports,
 * recording each one in a bit mask that is passed to the BridgeLogPayload constructor along with
 * the four values.
 */
package unnamed;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.StringSerializer;

public final class BridgeLogPayloadSerializer implements GeneratedSerializer {
    public static final BridgeLogPayloadSerializer INSTANCE;
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        BridgeLogPayloadSerializer bridgeLogPayloadSerializer = new BridgeLogPayloadSerializer();
        INSTANCE = bridgeLogPayloadSerializer;
        // The last argument is the element count. Each addElement with false marks that element as
        // not optional, and the order of the calls fixes indices 0 to 3.
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("co.gartelor.sdk.bridge.BridgeLogPayload", bridgeLogPayloadSerializer, 4);
        pluginGeneratedSerialDescriptor.addElement("level", false);
        pluginGeneratedSerialDescriptor.addElement("tag", false);
        pluginGeneratedSerialDescriptor.addElement("message", false);
        pluginGeneratedSerialDescriptor.addElement("timestamp", false);
        descriptor = pluginGeneratedSerialDescriptor;
    }

    @Override
    public final KSerializer[] childSerializers() {
        StringSerializer stringSerializer = StringSerializer.INSTANCE;
        // One StringSerializer per element, in the same order as the descriptor indices.
        return new KSerializer[]{stringSerializer, stringSerializer, stringSerializer, stringSerializer};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        CompositeDecoder beginStructure = decoder.beginStructure(pluginGeneratedSerialDescriptor);
        String str;
        String str2;
        String str3;
        String str4;
        int i;
        // A decoder that reports sequential decoding supplies every element in index order, so all
        // four are read directly without consulting decodeElementIndex.
        if (beginStructure.decodeSequentially()) {
            str = beginStructure.decodeStringElement(pluginGeneratedSerialDescriptor, 0);
            str2 = beginStructure.decodeStringElement(pluginGeneratedSerialDescriptor, 1);
            str3 = beginStructure.decodeStringElement(pluginGeneratedSerialDescriptor, 2);
            str4 = beginStructure.decodeStringElement(pluginGeneratedSerialDescriptor, 3);
            // all four elements present
            i = 15;
        } else {
            boolean z = true;
            // bit mask of the elements read so far
            i = 0;
            // Fields the decoder never reports stay null, and the mask tells the constructor which
            // ones were actually read.
            str = null;
            str2 = null;
            str3 = null;
            str4 = null;
            // Elements may arrive in any order and each one sets its own bit. Reading only level
            // and message gives 1 | 4 = 5, while all four give 1 | 2 | 4 | 8 = 15.
            while (z) {
                int decodeElementIndex = beginStructure.decodeElementIndex(pluginGeneratedSerialDescriptor);
                // -1 is the decoder's signal that no elements remain, which ends the loop.
                if (decodeElementIndex == -1) {
                    z = false;
                } else if (decodeElementIndex == 0) {
                    str = beginStructure.decodeStringElement(pluginGeneratedSerialDescriptor, 0);
                    i |= 1;
                } else if (decodeElementIndex == 1) {
                    str2 = beginStructure.decodeStringElement(pluginGeneratedSerialDescriptor, 1);
                    i |= 2;
                } else if (decodeElementIndex == 2) {
                    str3 = beginStructure.decodeStringElement(pluginGeneratedSerialDescriptor, 2);
                    i |= 4;
                } else if (decodeElementIndex != 3) {
                    // Any index outside 0 to 3 is passed to ErrorReporter.unknownIndex, and the
                    // method returns null without building a payload.
                    ErrorReporter.unknownIndex(decodeElementIndex);
                    return null;
                } else {
                    str4 = beginStructure.decodeStringElement(pluginGeneratedSerialDescriptor, 3);
                    i |= 8;
                }
            }
        }
        // endStructure follows all reads, so the decoder finishes the structure before the result
        // is built.
        beginStructure.endStructure(pluginGeneratedSerialDescriptor);
        return new BridgeLogPayload(i, str, str2, str3, str4);
    }

    @Override
    public final KSerializer[] typeParametersSerializers() {
        return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        BridgeLogPayload bridgeLogPayload = (BridgeLogPayload) obj;
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = descriptor;
        CompositeEncoder beginStructure = encoder.beginStructure(pluginGeneratedSerialDescriptor);
        beginStructure.encodeStringElement(pluginGeneratedSerialDescriptor, 0, bridgeLogPayload.level);
        beginStructure.encodeStringElement(pluginGeneratedSerialDescriptor, 1, bridgeLogPayload.tag);
        beginStructure.encodeStringElement(pluginGeneratedSerialDescriptor, 2, bridgeLogPayload.message);
        beginStructure.encodeStringElement(pluginGeneratedSerialDescriptor, 3, bridgeLogPayload.timestamp);
        beginStructure.endStructure(pluginGeneratedSerialDescriptor);
    }
}
