/*
 * Supplies a kotlinx serializer for List<String> built on StringSerializer2.instance. Each invoke
 * creates a new one, while getInstance always returns the same factory, held in a private object.
 */
package unnamed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

class StringListSerializerFactory : () -> KSerializer<List<String>> {

    private object Instance {
        val value: StringListSerializerFactory = StringListSerializerFactory()
    }

    override fun invoke(): KSerializer<List<String>> {
        return ListSerializer(StringSerializer2.instance)
    }

    companion object {
        fun getInstance(): StringListSerializerFactory {
            return Instance.value
        }
    }
}
