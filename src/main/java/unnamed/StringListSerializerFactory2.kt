/*
 * Factory function that returns a serializer for lists of strings. The companion keeps one shared
 * instance for callers to pass around.
 */
package unnamed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Supplies the serializer for a list of strings.
 */
class StringListSerializerFactory2 : () -> KSerializer<List<String>> {
  override fun invoke(): KSerializer<List<String>> = ListSerializer(String.serializer())

  companion object {
    val factory = StringListSerializerFactory2()
  }
}
