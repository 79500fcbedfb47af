/*
 * Converts ConfigResponse to and from kotlinx.serialization formats as a six-element structure in
 * which every element is optional. Decoding reads the elements either in one sequential pass or
 * index by index, and records in a bitmask which elements appeared before handing that mask and
 * the values to the ConfigResponse constructor. Encoding leaves out each field that equals its
 * default, unless the encoder asks for defaults. The element order in childSerializers, in the
 * descriptor and in both methods has to stay the same, because indices 0 to 5 tie them together.
 */
package unnamed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object RemoteConfigResponseSerializer : GeneratedSerializer<ConfigResponse> {

    /**
     * Index order matches the descriptor; fields 3 to 5 are wrapped nullable, so an explicit null
     * decodes instead of failing.
     */
    override fun childSerializers(): Array<KSerializer<out Any?>> = arrayOf(
        StringSerializer,
        ResolveOptionsSerializer,
        AlIDConfigSerializer,
        FeatureListSerializer.nullable,
        IntervalSerializer.nullable,
        CompatibilityCheckSerializer.nullable
    )

    /**
     * Each element is added with isOptional true, so input missing any of the six keys still
     * decodes.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "co.gartelor.sdk.core.config.RemoteConfigResponse",
        RemoteConfigResponseSerializer,
        6
    ).apply {
        addElement("linkingStrategy", true)
        addElement("opportunisticIdCollection", true)
        addElement("alid", true)
        addElement("disabledFeatures", true)
        addElement("pollingIntervalSeconds", true)
        addElement("compatibilityCheck", true)
    }

    override fun deserialize(decoder: Decoder): ConfigResponse {
        val desc = descriptor



        val decoder1 = decoder.beginStructure(desc)
        var i = 0

        val n: String?
        val ba: ResolveOptions?
        val m: AlIDConfig?
        val l: List<String>?
        val k: Int?
        val j: CompatibilityCheck?

        if (decoder1.decodeSequentially()) {
            // Formats that decode sequentially supply all six elements in index order, so each is
            // read once with no previous value.
            n = decoder1.decodeStringElement(desc, 0)
            ba = decoder1.decodeSerializableElement(desc, 1, ResolveOptionsSerializer, null)
            m = decoder1.decodeSerializableElement(desc, 2, AlIDConfigSerializer, null)

            l = decoder1.decodeNullableSerializableElement(desc, 3, FeatureListSerializer, null)

            k = decoder1.decodeNullableSerializableElement(desc, 4, IntervalSerializer, null)
            j = decoder1.decodeNullableSerializableElement(desc, 5, CompatibilityCheckSerializer, null)
            // 63 is binary 111111, so the mask marks all six elements as present.
            i = 63
        } else {
            var z = true

            var i1 = 0

            var n1: String? = null

            var ba1: ResolveOptions? = null

            var m1: AlIDConfig? = null

            var l1: List<String>? = null

            var k1: Int? = null

            var j1: CompatibilityCheck? = null

            while (z) {
                // decodeElementIndex returns -1 once the structure ends, and any index outside 0
                // to 5 throws UnknownFieldException.
                val decodeElementIndex = decoder1.decodeElementIndex(desc)
                when (decodeElementIndex) {
                    -1 -> z = false
                    0 -> {
                        n1 = decoder1.decodeStringElement(desc, 0)


                        // Each index sets its own bit: 0 sets 1, 1 sets 2, 2 sets 4, 3 sets 8, 4
                        // sets 16 and 5 sets 32. Input with only linkingStrategy and
                        // pollingIntervalSeconds gives 1 or 16, which is 17.
                        i1 = i1 or 1
                    }

                    5 -> {
                        // A repeated key is decoded again with the earlier value passed in as
                        // previousValue, and its bit is simply set again.
                        j1 = decoder1.decodeNullableSerializableElement(desc, 5, CompatibilityCheckSerializer, j1)

                        i1 = i1 or 32
                    }

                    1 -> {
                        ba1 = decoder1.decodeSerializableElement(desc, 1, ResolveOptionsSerializer, ba1)

                        i1 = i1 or 2
                    }

                    2 -> {
                        m1 = decoder1.decodeSerializableElement(desc, 2, AlIDConfigSerializer, m1)

                        i1 = i1 or 4
                    }

                    3 -> {
                        l1 = decoder1.decodeNullableSerializableElement(desc, 3, FeatureListSerializer, l1)

                        i1 = i1 or 8
                    }

                    4 -> {
                        k1 = decoder1.decodeNullableSerializableElement(desc, 4, IntervalSerializer, k1)

                        i1 = i1 or 16
                    }

                    else -> throw UnknownFieldException(decodeElementIndex)
                }
            }
            i = i1
            n = n1
            ba = ba1
            m = m1
            l = l1
            k = k1
            j = j1
        }
        // endStructure has to be called after all elements are read and before the result is
        // built.
        decoder1.endStructure(desc)

        // Elements that never appeared reach the constructor as null, with their bits clear in the
        // mask.
        return ConfigResponse(i, n, ba, m, l, k, j)
    }

    override fun serialize(encoder: Encoder, value: ConfigResponse) {
        val compatibilityCheck = value.compatibilityCheck

        val pollingIntervalSeconds = value.pollingIntervalSeconds

        val disabledFeatures = value.disabledFeatures

        val alid = value.alid

        val opportunisticIdCollection = value.opportunisticIdCollection

        val linkingStrategy = value.linkingStrategy
        val desc = descriptor
        val encoder1 = encoder.beginStructure(desc)
        // With default settings, a linkingStrategy equal to "system_browser" is left out of the
        // output entirely.
        if (encoder1.shouldEncodeElementDefault(desc, 0) || linkingStrategy != "system_browser") {
            encoder1.encodeStringElement(desc, 0, linkingStrategy)
        }
        // Compares against a freshly built ResolveOptions(), so this relies on that type's equals.
        if (encoder1.shouldEncodeElementDefault(desc, 1) || opportunisticIdCollection != ResolveOptions()) {
            encoder1.encodeSerializableElement(desc, 1, ResolveOptionsSerializer, opportunisticIdCollection)
        }
        if (encoder1.shouldEncodeElementDefault(desc, 2) || alid != AlIDConfig()) {
            encoder1.encodeSerializableElement(desc, 2, AlIDConfigSerializer, alid)
        }
        // Nullable fields are skipped when null, unless the encoder requests defaults.
        if (encoder1.shouldEncodeElementDefault(desc, 3) || disabledFeatures != null) {
            encoder1.encodeNullableSerializableElement(desc, 3, FeatureListSerializer, disabledFeatures)
        }
        if (encoder1.shouldEncodeElementDefault(desc, 4) || pollingIntervalSeconds != null) {
            encoder1.encodeNullableSerializableElement(desc, 4, IntervalSerializer, pollingIntervalSeconds)
        }
        if (encoder1.shouldEncodeElementDefault(desc, 5) || compatibilityCheck != null) {
            encoder1.encodeNullableSerializableElement(desc, 5, CompatibilityCheckSerializer, compatibilityCheck)
        }
        encoder1.endStructure(desc)
    }

    /**
     * ConfigResponse has no type parameters, so there are no serializers to report.
     */
    override fun typeParametersSerializers(): Array<KSerializer<out Any?>> = emptyArray<KSerializer<out Any?>>()
}
