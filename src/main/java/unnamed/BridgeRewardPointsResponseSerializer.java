/*
 * Reads and writes a reward-points response made of a long coins count and two Amount values, one
 * in the player's currency and one in USD, producing MoneyAmount objects. The static descriptor
 * fixes the element order as 0 coins, 1 inPlayerCurrency, 2 inUsd. childSerializers, deserialize
 * and serialize all index elements by that same order, so reordering one without the others would
 * misroute fields. Decoding records which elements were seen in a bit mask that is handed to the
 * MoneyAmount constructor.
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

public final class BridgeRewardPointsResponseSerializer implements GeneratedSerializer {
    public static final BridgeRewardPointsResponseSerializer instance = new BridgeRewardPointsResponseSerializer();
    public static final PluginGeneratedSerialDescriptor descriptor;

    static {
        // All three elements are registered as non-optional. The singleton is passed as the
        // descriptor's serializer, and it already exists here because it is declared above this
        // static block.
        PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("co.gartelor.sdk.bridge.BridgeRewardPointsResponse",
                instance, 3);
        serialDescriptor.addElement("coins", false);
        serialDescriptor.addElement("inPlayerCurrency", false);
        serialDescriptor.addElement("inUsd", false);
        descriptor = serialDescriptor;
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        // Calling getClass on a null decoder throws NullPointerException, so a null decoder fails
        // before any reading.
        decoder.getClass();
        PluginGeneratedSerialDescriptor serialDescriptor = descriptor;
        CompositeDecoder beginStructure = decoder.beginStructure(serialDescriptor);
        int mask;
        long coins;
        Amount inPlayerCurrency;
        Amount inUsd;
        // In sequential mode the format supplies every element in index order, so the three reads
        // happen directly and the mask is set to 7, with all bits on.
        if (beginStructure.decodeSequentially()) {
            coins = beginStructure.decodeLongElement(serialDescriptor, 0);
            AmountSerializer amountSerializer = AmountSerializer.INSTANCE;
            Amount decodedPlayerCurrency = (Amount) beginStructure.decodeSerializableElement(serialDescriptor, 1, amountSerializer, null);
            inUsd = (Amount) beginStructure.decodeSerializableElement(serialDescriptor, 2, amountSerializer, null);
            inPlayerCurrency = decodedPlayerCurrency;
            mask = 7;
        } else {
            boolean decoding = true;
            Amount decodedUsd = null;
            Amount decodedPlayerCurrency = null;
            coins = 0;
            mask = 0;
            while (decoding) {
                int decodeElementIndex = beginStructure.decodeElementIndex(serialDescriptor);
                // An index of -1 is CompositeDecoder.DECODE_DONE and ends the loop. Elements may
                // arrive in any order, and a repeated element overwrites the earlier value, with
                // the previous Amount passed in as the prior value.
                if (decodeElementIndex == -1) {
                    decoding = false;
                } else if (decodeElementIndex == 0) {
                    coins = beginStructure.decodeLongElement(serialDescriptor, 0);
                    // Bits 1, 2 and 4 record coins, player currency and USD; for example, input
                    // carrying only coins and inUsd leaves mask 5, coins set and inPlayerCurrency
                    // null.
                    mask |= 1;
                } else if (decodeElementIndex == 1) {
                    decodedPlayerCurrency = (Amount) beginStructure.decodeSerializableElement(serialDescriptor, 1, AmountSerializer.INSTANCE, decodedPlayerCurrency);
                    mask |= 2;
                } else if (decodeElementIndex == 2) {
                    decodedUsd = (Amount) beginStructure.decodeSerializableElement(serialDescriptor, 2, AmountSerializer.INSTANCE, decodedUsd);
                    mask |= 4;
                } else {
                    // An index outside 0..2 is handed to ErrorReporter.unknownField, and if that
                    // call returns, the method returns null without building a result.
                    ErrorReporter.unknownField(decodeElementIndex);
                    return null;
                }
            }
            inUsd = decodedUsd;
            inPlayerCurrency = decodedPlayerCurrency;
        }
        beginStructure.endStructure(serialDescriptor);
        return new MoneyAmount(mask, coins, inPlayerCurrency, inUsd);
    }

    @Override
    public final KSerializer[] childSerializers() {
        KSerializer[] serializers = new KSerializer[3];
        serializers[0] = LongSerializer.INSTANCE;
        AmountSerializer amountSerializer = AmountSerializer.INSTANCE;
        serializers[1] = amountSerializer;
        serializers[2] = amountSerializer;
        return serializers;
    }

    @Override
    public final void serialize(Encoder encoder, Object value) {
        MoneyAmount moneyAmount = (MoneyAmount) value;
        // The encoder and the value are both null-checked through getClass before anything is
        // written; all three elements are then written in index order.
        encoder.getClass();
        moneyAmount.getClass();
        PluginGeneratedSerialDescriptor serialDescriptor = descriptor;
        CompositeEncoder beginStructure = encoder.beginStructure(serialDescriptor);
        beginStructure.encodeLongElement(serialDescriptor, 0, moneyAmount.coins);
        AmountSerializer amountSerializer = AmountSerializer.INSTANCE;
        beginStructure.encodeSerializableElement(serialDescriptor, 1, amountSerializer, moneyAmount.inPlayerCurrency);
        beginStructure.encodeSerializableElement(serialDescriptor, 2, amountSerializer, moneyAmount.inUsd);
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
