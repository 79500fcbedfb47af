/*
 * Encodes and decodes TrackingEventsRequest with kotlinx.serialization as a structure with one
 * required element, the list named events, at index 0. Every path takes the list serializer from
 * getValue on the first entry of TrackingEventsRequest.childSerializers. Decoding keeps a bitmask
 * of the elements seen and passes it, with the list, to the TrackingEventsRequest constructor. The
 * mask is 1 when events was read and 0 otherwise.
 */
package unnamed;

import java.util.List;

import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerializationStrategy;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

public final class TrackingEventsRequestSerializer implements GeneratedSerializer<TrackingEventsRequest> {
    public static final TrackingEventsRequestSerializer INSTANCE = new TrackingEventsRequestSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        // The descriptor takes the serial name, this singleton and an element count of 1; passing
        // false to addElement marks events as not optional.
        PluginGeneratedSerialDescriptor pluginGeneratedSerialDescriptor = new PluginGeneratedSerialDescriptor("co.gartelor.sdk.tracking.TrackingEventsRequest", INSTANCE, 1);
        pluginGeneratedSerialDescriptor.addElement("events", false);
        descriptor = pluginGeneratedSerialDescriptor;
    }

    @Override
    public final KSerializer<?>[] childSerializers() {
        return new KSerializer[]{(KSerializer) TrackingEventsRequest.childSerializers[0].getValue()};
    }

    @Override
    public final KSerializer<?>[] typeParametersSerializers() {
        return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, TrackingEventsRequest trackingEventsRequest) {
        CompositeEncoder beginStructure = encoder.beginStructure(descriptor);
        CompositeEncoder compositeEncoder = beginStructure;
        compositeEncoder.encodeSerializableElement(descriptor, 0, (SerializationStrategy) TrackingEventsRequest.childSerializers[0].getValue(), trackingEventsRequest.events);
        // endStructure has to follow the element so that the format can close the object it
        // opened.
        beginStructure.endStructure(descriptor);
    }

    @Override
    public final TrackingEventsRequest deserialize(Decoder decoder) {
        int seen;
        SerialDescriptor serialDescriptor = getDescriptor();
        CompositeDecoder beginStructure = decoder.beginStructure(serialDescriptor);
        LazyValue[] serializers = TrackingEventsRequest.childSerializers;
        List events = null;
        // When a format decodes sequentially, elements arrive in declared order, so events is read
        // directly and marked as seen.
        if (beginStructure.decodeSequentially()) {
            events = (List) beginStructure.decodeSerializableElement(serialDescriptor, 0, (DeserializationStrategy) serializers[0].getValue(), null);
            seen = 1;
        } else {
            boolean decoding = true;
            seen = 0;
            while (decoding) {
                // -1 is CompositeDecoder.DECODE_DONE and ends the loop; index 0 is events, and any
                // other index goes to ErrorReporter.throwUnknownIndex, with null returned if that
                // call comes back.
                int decodeElementIndex = beginStructure.decodeElementIndex(serialDescriptor);
                if (decodeElementIndex != -1) {
                    if (decodeElementIndex != 0) {
                        ErrorReporter.throwUnknownIndex(decodeElementIndex);
                        return null;
                    }
                    // The earlier value is passed in, so a repeated events element goes through
                    // the list serializer with the previous list.
                    events = (List) beginStructure.decodeSerializableElement(serialDescriptor, 0, (DeserializationStrategy) serializers[0].getValue(), events);
                    // Bit 0 marks events as seen; if the input never holds it, seen stays 0 and
                    // the constructor gets a null list.
                    seen |= 1;
                } else {
                    decoding = false;
                }
            }
        }
        beginStructure.endStructure(serialDescriptor);
        return new TrackingEventsRequest(seen, events);
    }
}
