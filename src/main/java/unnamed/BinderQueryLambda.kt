package unnamed

import android.os.IBinder
import android.os.Parcel

/**
 * Sends transaction code 2 with the interface token and an int argument of 1,
 * and returns whether the reply's int is non-zero.
 */
object BinderQueryLambda : (IBinder, String) -> Boolean {
    override fun invoke(binder: IBinder, descriptor: String): Boolean {
        val source = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            source.writeInterfaceToken(descriptor)
            source.writeInt(1)
            binder.transact(2, source, reply, 0)
            // Any remote exception is rethrown before the reply int is read.
            reply.readException()
            reply.readInt() != 0
        } finally {
            source.recycle()
            reply.recycle()
        }
    }
}
