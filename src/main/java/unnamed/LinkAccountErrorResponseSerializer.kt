/*
 * Reads and writes LinkAccountErrorResponse as a five-element structure: statusCode, timestamp,
 * path, message and errors. deserialize takes the decoder's sequential mode when it is offered.
 * Otherwise it loops over element indices and records each element it sees in a bit mask, which
 * goes to the constructor with the values. serialize always writes the four required elements and
 * writes errors only under the condition below. Both directions take the errors serializer from
 * LinkAccountErrorResponse.childSerializers[4].
 */
package unnamed

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

// Serializer for LinkAccountErrorResponse; "errors" is optional on the wire.
public object LinkAccountErrorResponseSerializer : GeneratedSerializer<LinkAccountErrorResponse> {
  /**
   * Element indices 0 to 4 match the decode branches and mask bits below. Only errors is marked
   * optional.
   */
  override val `descriptor`: SerialDescriptor = PluginGeneratedSerialDescriptor("co.gartelor.sdk.core.networking.LinkAccountErrorResponse", this, 5).apply {
    addElement("statusCode", false)
    addElement("timestamp", false)
    addElement("path", false)
    addElement("message", false)
    addElement("errors", true)
  }

  public override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
    IntSerializer, StringSerializer, StringSerializer, StringSerializer,
    LinkAccountErrorResponse.childSerializers[4].value)

  public override fun deserialize(decoder: Decoder): LinkAccountErrorResponse  {
    val desc = descriptor
    val composite = decoder.beginStructure(desc)
    val serializers = LinkAccountErrorResponse.childSerializers

    // Bit i is set once element i is read. For example, input with only statusCode and message
    // gives 1 | 8 = 9.
    var mask: Int
    var statusCode: Int = 0
    var timestamp: String? = null
    var message: String? = null
    var path: String? = null
    var errors: List<String>? = null
    // In sequential mode all five elements are read in index order with no index lookup.
    if (composite.decodeSequentially()) { // sequential decoding protocol
      statusCode = composite.decodeIntElement(desc, 0)

      timestamp = composite.decodeStringElement(desc, 1)

      path = composite.decodeStringElement(desc, 2)

      message = composite.decodeStringElement(desc, 3)

      // The current errors value, still null here, is passed as the previous value for the decoder
      // to merge into.
      errors = composite.decodeSerializableElement(desc, 4, serializers[4].value as DeserializationStrategy<List<String>>, errors)

      // 31 = 1 + 2 + 4 + 8 + 16 marks every element as present.
      mask = 31
    } else {
      var readMore = true
      mask = 0
      while (readMore) {
        // DECODE_DONE ends the loop, and any index outside 0 to 4 goes to
        // SerializationErrors.throwUnknownField.
        val index = composite.decodeElementIndex(desc)
        when(index) {
          CompositeDecoder.DECODE_DONE -> readMore = false
          0 -> {
            statusCode = composite.decodeIntElement(desc, 0)

            mask = mask or 1
          }

          1 -> {
            timestamp = composite.decodeStringElement(desc, 1)

            mask = mask or 2
          }

          2 -> {
            path = composite.decodeStringElement(desc, 2)

            mask = mask or 4
          }

          3 -> {
            message = composite.decodeStringElement(desc, 3)

            mask = mask or 8
          }

          4 -> {
            errors = composite.decodeSerializableElement(desc, 4, serializers[4].value as DeserializationStrategy<List<String>>, errors)

            mask = mask or 16
          }

          else -> SerializationErrors.throwUnknownField(index)
        }
      }
    }
    composite.endStructure(desc)
    // Elements absent from the input keep their initial values, 0 or null, and the mask tells the
    // constructor which ones were actually read.
    return LinkAccountErrorResponse(mask, statusCode, timestamp, path, message, errors)
  }

  public override fun serialize(encoder: Encoder, `value`: LinkAccountErrorResponse) {
    val errors = value.errors
    val desc = descriptor
    val composite = encoder.beginStructure(desc)
    val serializers = LinkAccountErrorResponse.childSerializers
    composite.encodeIntElement(desc, 0, value.statusCode)
    composite.encodeStringElement(desc, 1, value.timestamp)
    composite.encodeStringElement(desc, 2, value.path)
    composite.encodeStringElement(desc, 3, value.message)
    // errors is written when the encoder asks for defaults or when it differs from an empty list,
    // so a null list is still written.
    if (composite.shouldEncodeElementDefault(desc, 4) || errors != emptyList<String>())
    composite.encodeSerializableElement(desc, 4, serializers[4].value as SerializationStrategy<List<String>>, errors)
    composite.endStructure(desc)
  }
}
