/*
 * Describes a callable by arity, bound receiver, owning Java class, name and signature, and gives
 * it value equality and a lambda-style string form. equals and hashCode read the same seven
 * fields, so equal references hash alike. getOwner turns the owning class into a Kotlin class or
 * package descriptor through Reflection.
 */
package unnamed

import java.io.Serializable
import kotlin.jvm.internal.CallableReference
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

public open class FunctionReference(
    public override val arity: Int,
    protected val receiver: Any?,
    private val ownerClass: Class<*>?,
    private val name: String,
    private val signature: String,
    flags: Int
) : FunctionBase<Any?>, Serializable {
    /**
     * Fixed at false, so getOwner always takes the class branch and this field never tells two
     * references apart.
     */
    private val isTopLevel: Boolean = false
    /**
     * Only the bits above the lowest are kept, so constructor flags 5 (binary 101) and 4 (100)
     * both store 2 and compare equal.
     */
    private val flags: Int = flags shr 1

    /**
     * Builds a reference with no receiver, named <init>, with zero flags; owner and signature come
     * from the caller.
     */
    public constructor(
        signature: String,
        arity: Int,
        owner: Class<*>?
    ) : this(
        arity,
        CallableReference.NO_RECEIVER,
        owner,
        "<init>",
        signature,
        flags = 0
    )

    override fun equals(other: Any?): Boolean =
        when {
            this === other -> true
            other !is FunctionReference -> false
            isTopLevel != other.isTopLevel -> false
            arity != other.arity -> false
            flags != other.flags -> false
            receiver != other.receiver -> false
            ownerClass != other.ownerClass -> false
            name != other.name -> false
            signature != other.signature -> false
            else -> true
        }

    public open fun getOwner(): KDeclarationContainer? {
        val owner = ownerClass ?: return null
        return if (isTopLevel) Reflection.getOrCreateKotlinPackage(owner) else Reflection.getOrCreateKotlinClass(owner)
    }

    override fun hashCode(): Int {
        var result = receiver?.hashCode() ?: 0
        result = 31 * result + (ownerClass?.hashCode() ?: 0)
        result = 31 * result + name.hashCode()
        result = 31 * result + signature.hashCode()
        result = 31 * result + isTopLevel.hashCode()
        result = 31 * result + arity
        result = 31 * result + flags
        return result
    }

    override fun toString(): String {
        return Reflection.renderLambdaToString(this)
    }
}
