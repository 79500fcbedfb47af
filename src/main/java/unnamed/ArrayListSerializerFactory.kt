/*
 * Creates a new list serializer on each call, with ItemSerializer for the elements.
 */
package unnamed

import kotlinx.serialization.internal.ArrayListSerializer

internal object ArrayListSerializerFactory : Function0<ArrayListSerializer<*>> by {
  ArrayListSerializer(ItemSerializer)
}
