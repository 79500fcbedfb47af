/*
 * Reads and writes an offer made of a long id and a string token with kotlinx.serialization,
 * producing Offer objects. The descriptor fixes element 0 as id and element 1 as token, and
 * childSerializers, deserialize and serialize all rely on that order. Decoding records which
 * elements were seen in a two-bit mask that is passed to the Offer constructor.
 */
package unnamed;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.LongSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.StringSerializer;

public final class OfferSerializer implements GeneratedSerializer {
    public static final OfferSerializer instance = new OfferSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        // instance is declared above this block, so it already exists when it is passed to the
        // descriptor; both elements are registered as non-optional.
        PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("co.gartelor.sdk.linking.availability.Offer",
                instance, 2);
        serialDescriptor.addElement("id", false);
        serialDescriptor.addElement("token", false);
        descriptor = serialDescriptor;
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        long id;
        String token;
        decoder.getClass();
        PluginGeneratedSerialDescriptor serialDescriptor = descriptor;
        CompositeDecoder beginStructure = decoder.beginStructure(serialDescriptor);
        int mask;
        // Sequential decoding reads both elements directly in index order and sets the mask to 3.
        if (beginStructure.decodeSequentially()) {
            id = beginStructure.decodeLongElement(serialDescriptor, 0);
            token = beginStructure.decodeStringElement(serialDescriptor, 1);
            mask = 3;
        } else {
            boolean decoding = true;
            String decodedToken = null;
            id = 0;
            int seen = 0;
            while (decoding) {
                int decodeElementIndex = beginStructure.decodeElementIndex(serialDescriptor);
                // An index of -1 is CompositeDecoder.DECODE_DONE and ends the loop; elements may
                // come in any order, and a repeated element overwrites the earlier value.
                if (decodeElementIndex == -1) {
                    decoding = false;
                } else if (decodeElementIndex == 0) {
                    id = beginStructure.decodeLongElement(serialDescriptor, 0);
                    // Bit 1 marks id and bit 2 marks token. Input with only a token yields mask 2,
                    // id 0 and that token, while empty input yields mask 0 and a null token.
                    seen |= 1;
                } else if (decodeElementIndex == 1) {
                    decodedToken = beginStructure.decodeStringElement(serialDescriptor, 1);
                    seen |= 2;
                } else {
                    // Any other index goes to ErrorReporter.unknownField, and the method returns
                    // null if that call returns.
                    ErrorReporter.unknownField(decodeElementIndex);
                    return null;
                }
            }
            token = decodedToken;
            mask = seen;
        }
        beginStructure.endStructure(serialDescriptor);
        return new Offer(mask, id, token);
    }

    @Override
    public final KSerializer[] childSerializers() {
        return new KSerializer[]{LongSerializer.INSTANCE, StringSerializer.INSTANCE};
    }

    @Override
    public final void serialize(Encoder encoder, Object value) {
        Offer offer = (Offer) value;
        encoder.getClass();
        // The getClass calls throw NullPointerException for a null encoder or offer before writing
        // starts.
        offer.getClass();
        PluginGeneratedSerialDescriptor serialDescriptor = descriptor;
        CompositeEncoder beginStructure = encoder.beginStructure(serialDescriptor);
        beginStructure.encodeLongElement(serialDescriptor, 0, offer.id);
        beginStructure.encodeStringElement(serialDescriptor, 1, offer.token);
        beginStructure.endStructure(serialDescriptor);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final KSerializer[] typeParametersSerializers() {
        return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
    }
}
