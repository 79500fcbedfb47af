package unnamed

import android.os.IBinder
import android.os.Parcel
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.info

/**
 * Reads the advertising id over a direct binder connection. Returns null when
 * the user opted out of ad tracking or the id is blank or all zeros.
 */
class GaidResolver : (IBinder, String) -> String? {
    /** (binder, interfaceDescriptor) → GAID string, or null if unusable. */
    override fun invoke(binder: IBinder, descriptor: String): String? {
        // Transaction 2: a non-zero reply means the user opted out of ad tracking.
        val optedOut =
            run {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(descriptor)
                    data.writeInt(1)
                    binder.transact(2, data, reply, 0)
                    // Read the exception first so a remote failure is rethrown before the reply
                    // payload is read.
                    reply.readException()
                    reply.readInt() != 0
                } finally {
                    // Parcels are pooled; both are recycled even when transact or a read throws.
                    data.recycle()
                    reply.recycle()
                }
            }
        if (optedOut) {
            info(Gartelor.logger, "Gartelor.Lifecycle",
                "GAID auto-resolve (direct binding): user opted out of ad tracking")
            return null
        }

        // Transaction 1: the advertising id itself.
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        val raw = try {
            data.writeInterfaceToken(descriptor)
            data.writeInt(1)
            binder.transact(1, data, reply, 0)
            reply.readException()
            reply.readString()
        } finally {
            data.recycle()
            reply.recycle()
        }
        if (raw.isNullOrBlank() || raw == "00000000-0000-0000-0000-000000000000") return null
        return raw
    }

    companion object {
        /**
         * Shared stateless instance; each call makes two synchronous binder transactions, and the
         * second is skipped on opt-out.
         */
        val resolver: (IBinder, String) -> String? = GaidResolver()
    }
}
