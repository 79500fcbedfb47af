/*
 * Creates a new list serializer for JsonElement items each time it is invoked.
 */
package unnamed

import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.json.JsonElementSerializer

internal object JsonElementListSerializerFactory : Function0<ArrayListSerializer<*>> by {
  ArrayListSerializer(JsonElementSerializer)
}
