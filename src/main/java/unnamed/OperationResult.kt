/*
 * Wraps a value that is either a plain success value or a ResultFailure; equality and hashing
 * follow the wrapped value, and the companion helpers classify raw values by type alone.
 */
package unnamed

import java.io.Serializable

class OperationResult(
    @JvmField val value: Any?
) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (other is OperationResult) {
            val otherValue: Any? = other.value
            if (value == otherValue) return true
        }
        return false
    }

    fun getValue(): Any? = value

    /**
     * A null value hashes to 0, which agrees with equals treating two null values as equal.
     */
    override fun hashCode(): Int = value?.hashCode() ?: 0

    override fun toString(): String =
        when (value) {
            is ResultFailure -> value.toString()
            else -> "Success($value)"
        }

    companion object {
        @JvmField
        val EMPTY: ResultCompanion = ResultCompanion(null)

        @JvmStatic
        fun success(value: Any?): OperationResult {
            return OperationResult(value)
        }

        @JvmStatic
        fun getFailureException(value: Any?): Throwable? {
            return if (value is ResultFailure) value.exception else null
        }

        @JvmStatic
        fun isSuccess(value: Any?): Boolean {
            return value !is ResultFailure
        }
    }
}
