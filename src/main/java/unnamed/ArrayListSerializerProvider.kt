/*
 * Supplies a list serializer whose elements are encoded with ItemSerializer, on each invocation.
 */
package unnamed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

object ArrayListSerializerProvider : () -> KSerializer<*>
{
    override fun invoke() = ListSerializer(ItemSerializer)
}
