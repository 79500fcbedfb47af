/*
 * Dispatches many unrelated callback interfaces through one class: each entry point casts the
 * untyped target to the type that callback expects, and a handler only works through the interface
 * that matches its target. Methods that serve several roles (accept, visit, then) branch on kind,
 * while the others ignore it. The secondary constructors and parseCode fix the kind: 18 for a
 * reCAPTCHA action, 9 for a function and 19 for a parsed code, and the Int constructor gives a
 * LinkedHashSet target to every kind except 16. The longest path streams an HTTP response into a
 * PreloadTask's cache file in buffer-sized chunks under the task's lock. It wakes a reader waiting
 * for a position and reports failures or completion back through PreloadTask.
 */
package unnamed

import android.location.Location
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log
import android.view.WindowManager
import co.gartelor.sdk.api.GartelorLogLevel
import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.GartelorRewardPoints
import com.bytedance.sdk.component.wuh.ez.fvk
import com.bytedance.sdk.component.wuh.ez.hxw
import com.bytedance.sdk.component.wuh.ez.vu
import com.bytedance.sdk.component.wuh.ez.wuh_2
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.common.logging.Logger
import com.google.android.gms.common.util.DefaultClock
import com.google.android.gms.dynamic.DeferredLifecycleHelper
import com.google.android.gms.dynamic.LifecycleDelegate
import com.google.android.gms.dynamic.OnDelegateCreatedListener
import com.google.android.gms.internal.firebase_auth_api.zzair
import com.google.android.gms.internal.firebase_auth_api.zzaix
import com.google.android.gms.internal.location.zzaz
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.measurement.internal.zzji
import com.google.android.gms.measurement.internal.zzjl
import com.google.android.gms.measurement.internal.zzlj
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.RecaptchaAction
import com.google.android.recaptcha.RecaptchaTasksClient
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.ActionCodeSettings
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.auth.internal.zzbu
import com.google.firebase.auth.internal.zzbx
import com.google.firebase.database.core.Path
import com.google.firebase.database.core.view.QuerySpec
import com.google.firebase.messaging.cpp.RegistrationIntentService
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.nio.channels.FileChannel
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.Objects
import java.util.TimeZone

class CallbackHandler(
    @JvmField var target: Any?, @JvmField val kind: Int
) : OnCompleteListener<Any?>,
    DisplayListenerRegistration,
    PathVisitor,
    ChannelSource,
    ValueProvider,
    GartelorLogger,
    hxw,
    OnDelegateCreatedListener<LifecycleDelegate>,
    Continuation<Any?, Any?>,
    RemoteCall<Any, Any>,
    OnFailureListener,
    ErrorEventListener {

    /**
     * Kind 16 starts with a null target; every other kind gets an empty LinkedHashSet, which
     * convertToRewardPoints casts and adds currency codes to.
     */
    constructor(kind: Int) : this(if (kind == 16) null else LinkedHashSet<Any?>(), kind)

    /**
     * The action becomes the target under kind 18, the branch of then() that runs it on a
     * RecaptchaTasksClient; the config is only null-checked and not stored.
     */
    constructor(recaptchaConfig: zzbx?, action: RecaptchaAction?) : this(action, 18) {
        Objects.requireNonNull(recaptchaConfig)
    }

    /**
     * The function becomes the target under kind 9; log() is the method here that invokes the
     * target as a function.
     */
    constructor(callback: Function1<*, *>) : this(callback, 9)

    /**
     * Empty because notifyDisplayChanged reads the display on each call and keeps no registration
     * to release.
     */
    override fun unregister() {}

    override fun notifyDisplayChanged(listener: DefaultDisplayListener) {
        // The target must be a WindowManager, and the listener receives whatever its default
        // display is at call time.
        listener.onDefaultDisplayChanged((target as WindowManager).defaultDisplay)
    }

    @Suppress("UNCHECKED_CAST")
    @Throws(RemoteException::class)
    override fun accept(client: Any, source: Any) {
        // Kind 14 hands a Location to the client and completes the source at once with null. Kind
        // 17 passes the settings request with a SettingsResultCallback that completes the source
        // later, and every other kind delegates to a FusedLocationProviderClient target.
        when (kind) {
            14 -> {
                val location = target as Location
                val locationClient = client as zzaz
                val completionSource = source as TaskCompletionSource<Any?>
                locationClient.zzJ(location)
                // setResult runs only after zzJ returns, so a RemoteException from zzJ leaves the
                // source uncompleted here and propagates to the caller.
                completionSource.setResult(null)
            }
            17 -> {
                val request = target as LocationSettingsRequest
                val locationClient = client as zzaz
                val completionSource = source as TaskCompletionSource<Any?>
                locationClient.zzL(request, SettingsResultCallback(completionSource), null)
            }
            else -> {
                (target as FusedLocationProviderClient).zzd(client as zzaz, source as TaskCompletionSource<Any?>)
            }
        }
    }

    /**
     * A player currency outside RewardCurrencies.allowedRewardsCurrencies is replaced by the USD
     * amount. For example, with EUR allowed, EUR points are kept as they are; XYZ points become
     * the inUsd amount labelled USD, and "XYZ" is added to the target set.
     */
    fun convertToRewardPoints(data: RewardPointsData) : GartelorRewardPoints {
        val playerCurrency = data.inPlayerCurrency
        val rewardPoints = GartelorRewardPoints(data.value, playerCurrency, data.inUsd)
        val allowedCurrencies: Set<*> = RewardCurrencies.allowedRewardsCurrencies

        // The USD amount is relabelled "USD" whatever currency inUsd carried, and it is used both
        // as the fallback and as the returned inUsd.
        val usdCurrency = rewardPoints.inUsd.copy(currency = "USD")

        val pointsToCheck = rewardPoints.copy(
            inPlayerCurrency = if (allowedCurrencies.contains(rewardPoints.inPlayerCurrency.currency)) rewardPoints.inPlayerCurrency else usdCurrency,
            inUsd = usdCurrency
        )

        // The comparison is against the original currency, so only real replacements are recorded,
        // and the set drops repeats. If USD is not in the allowed set, a player currency of USD is
        // still replaced by a USD amount, so nothing is recorded.
        if (pointsToCheck.inPlayerCurrency.currency != playerCurrency.currency) {
            @Suppress("UNCHECKED_CAST")
            (target as LinkedHashSet<String>).add(playerCurrency.currency)
        }

        return pointsToCheck
    }

    @Throws(JSONException::class)
    fun parseSettings(settingsJson: JSONObject): AppSettings {
        // getInt throws JSONException when settings_version is missing or not an integer, and
        // nothing is parsed in that case.
        val settingsVersion = settingsJson.getInt("settings_version")
        // Only version 3 has its own parser; any other version logs an error and falls back to
        // DefaultSettingsParser.
        val transform: SettingsParser = when (settingsVersion) {
            3 -> SettingsParserV3(22)
            else -> {
                Log.e(
                    "FirebaseCrashlytics",
                    "Could not determine SettingsJsonTransform for settings version $settingsVersion. Using default settings values.",
                    null
                )
                DefaultSettingsParser(13)
            }
        }
        // Whichever transform is chosen, the target must be a SettingsParserV3 and is passed as
        // the first argument to parse.
        return transform.parse(target as SettingsParserV3, settingsJson)
    }

    /**
     * A transport-level IOException is reported with code 30000 and the exception's message.
     */
    override fun ez(call: wuh_2?, e: IOException) {
        PreloadTask.notifyError(target as PreloadTask, 30000, e.message)
    }

    /**
     * Error codes: 30002 for a null response, 30003 when no body stream is obtained and 30001 for
     * anything thrown while reading. An unsuccessful response reports values taken from the
     * response itself. Completion is decided only in the finally block.
     */
    override fun ez(
        call: wuh_2?, response: vu?
    ) {
        val loadTask = target as PreloadTask
        // This return happens before the try, so the finally block's closing and completion check
        // do not run for a null response.
        if (response == null) {
            PreloadTask.notifyError(loadTask, 30002, "response is empty")
            return
        }
        var inputStream: InputStream? = null
        var responseBody: fvk? = null
        try {
            // The flag is stored on the task because the finally block reads it to decide whether
            // to report completion.
            loadTask.responseSuccessful = response.agm()
            if (!loadTask.responseSuccessful) {
                PreloadTask.notifyError(
                    loadTask, response.hxw(), response.egr()
                )
                return
            }
            responseBody = response.da()
            if (loadTask.responseSuccessful && responseBody != null) {
                // totalLength is the body's ez() plus startOffset, and finally compares it with
                // file.length(), so it acts as an absolute end position. For example, startOffset
                // 1000 and ez() 500 give 1500.
                loadTask.totalLength = responseBody.ez() + loadTask.startOffset
                inputStream = responseBody.hxw()
            }
            if (inputStream != null) {
                // bArr is reused for every chunk; currOffset tracks how much of it is filled since
                // the last flush.
                val k = PreloadConfig.bufferSize
                val bArr = ByteArray(k)
                var offset: Long = loadTask.startOffset
                var currOffset = 0
                var dataCount: Long = 0
                var len: Int
                loadTask.stats.onReadStart()
                // Each read appends at currOffset and asks for at most the free space, k -
                // currOffset, so the buffer never overflows.
                while (inputStream.read(bArr, currOffset, k - currOffset).also { len = it } != -1) {
                    currOffset += len
                    dataCount += len
                    // Cancellation is checked after counting but before flushing, so bytes still
                    // in the buffer are dropped when the task is canceled.
                    if (loadTask.canceled) {
                        break
                    }
                    // Flush once the buffer is full or the last expected byte has arrived.
                    if (dataCount % k.toLong() == 0L || dataCount == loadTask.totalLength - loadTask.startOffset) {
                        // Reads are capped at the free space and currOffset resets on each flush,
                        // so dataCount reaches a multiple of k exactly when the buffer is full.
                        // With k 8192 and 20000 expected bytes, chunks of 8192, 8192 and 3616 are
                        // written. Holding loadTask.lock keeps writes atomic for readers and is
                        // required for the notify below.
                        synchronized(loadTask.lock) {
                            val j = loadTask.cacheFile
                            val l = offset.toInt()
                            loadTask.stats.onWrite()
                            try {
                                j.seek(l.toLong())
                                j.write(bArr, 0, currOffset)
                            } catch (th: Throwable) {
                                com.bytedance.sdk.openadsdk.uzo.hxw.ez(
                                    th,
                                    "",
                                    "",
                                    "",
                                    69,
                                    ""
                                )
                            }
                            // Wake a reader waiting until this position is cached.
                            if (loadTask.hasWaiter && loadTask.waitPosition > -1L) {
                                // Compares the absolute position reached with waitPosition. For
                                // example, startOffset 1000 plus 4096 bytes read gives 5096, which
                                // is at least a waitPosition of 5000, so one waiting thread is
                                // woken.
                                if (dataCount + loadTask.startOffset >= loadTask.waitPosition) {
                                    (loadTask.lock as java.lang.Object).notify()
                                }
                            }
                            // offset moves past the chunk just written, and the buffer is then
                            // refilled from its start.
                            offset += currOffset.toLong()
                            currOffset = 0
                        }
                    }
                }
            } else {
                // Also reached when the response succeeded but returned no body, since inputStream
                // then stays null.
                PreloadTask.notifyError(loadTask, 30003, "input_stream is empty")
            }
        } catch (th2: Throwable) {
            // Any failure outside the inner write catch, including read errors, ends the download
            // with code 30001.
            com.bytedance.sdk.openadsdk.uzo.hxw.ez(th2, "", "", "", 184, "")
            PreloadTask.notifyError(loadTask, 30001, th2.message)
        } finally {
            // Closes the stream, then the body, then the response; if any close throws, the later
            // steps, including the completion check, are skipped.
            try {
                if (inputStream != null) {
                    inputStream.close()
                }
                responseBody?.close()
                response.close()
                // Completion requires the file to hold exactly totalLength bytes, so canceled or
                // short downloads are not reported as complete.
                if (loadTask.responseSuccessful && loadTask.file.length() == loadTask.totalLength) {
                    PreloadTask.notifyComplete(loadTask)
                }
            } catch (th3: Throwable) {
                com.bytedance.sdk.openadsdk.uzo.hxw.ez(th3, "", "", "", 203, "")
            }
        }
    }

    /**
     * Kind 5 tears down query listens, kind 4 counts paths the lookup cannot find, and the
     * remaining kinds mark tracked entries complete.
     */
    override fun visit(path: Path?, acc: Any?, node: Any?): Any? {
        when (kind) {
            5 -> {
                val group = acc as QueryViewGroup
                val syncManager = target as SyncManager
                val enqueuers = syncManager.listenProvider as QueryListener

                // A non-root path with a complete view removes only that view's query; a root path
                // or a group without a complete view removes every query view. Each removal also
                // stops listening for that query spec, and a null path throws at path!!.
                if (!path!!.isEmpty && group.hasCompleteView()) {
                    val affectedPath: QuerySpec = group.getCompleteView().querySpec
                    val syncPoint = SyncManager.listenQueryFor(affectedPath)
                    syncManager.removeQuery(affectedPath)
                    enqueuers.stopListening(syncPoint)
                } else {
                    for (tagAndPath in group.getQueryViews()) {
                        val affectedPath: QuerySpec = (tagAndPath as QueryView).querySpec
                        val syncPoint = SyncManager.listenQueryFor(affectedPath)
                        syncManager.removeQuery(affectedPath)
                        enqueuers.stopListening(syncPoint)
                    }
                }
                return null
            }
            4 -> {
                // Works as a fold: node carries the running count and the return value becomes the
                // next count, so 3 with a path that find returns null for yields 4.
                val count = node as Int
                if ((target as PathLookup).find(path) == null) {
                    return count + 1
                }
                return count
            }
            else -> {
                // Each incomplete entry is saved again as a new TrackedEntry with the same id,
                // spec, lastUse and active values and the flag set to true; entries that are
                // already complete are left untouched.
                val entries = acc as Map<*, *>

                entries
                    .forEach { (_, entry) ->
                        val tracked = entry as TrackedEntry
                        if (!tracked.complete) {
                            (target as TrackedEntryStore).save(TrackedEntry(
                                tracked.id,
                                tracked.spec,
                                tracked.lastUse,
                                true,
                                tracked.active
                            ))
                        }
                    }
            }
        }
        return null
    }

    override fun get(): Any {
        // The provider's value must be a Subscription, otherwise the cast throws before a
        // SubscriptionHolder is built.
        val provided = (target as DependencyProvider).get()
        val subscription = provided as Subscription
        return SubscriptionHolder(subscription)
    }

    @Throws(IOException::class)
    override fun getChannel(): FileChannel? {
        val parcelFileDescriptor = target as ParcelFileDescriptor
        // ParcelFileDescriptor reports a statSize of -1 when the descriptor is not a regular file.
        // Otherwise the returned channel belongs to an AutoCloseInputStream, which closes the
        // descriptor when it is closed.
        if (parcelFileDescriptor.statSize != -1L) {
            val autoCloseInputStream = ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor)
            return autoCloseInputStream.channel
        } else {
            // The descriptor is closed before the failure is raised, so it is not left open on
            // this path.
            parcelFileDescriptor.close()
            ValueErrors.fail(parcelFileDescriptor, "Not a file: ")
            return null
        }
    }

    override fun log(level: GartelorLogLevel, tag: String, message: String) {
        @Suppress("UNCHECKED_CAST")
        val sink = target as ((LogEntry) -> Any?)
        // The sink receives the lowercased level name, the tag, the message and a UTC timestamp
        // with millisecond precision.
        val levelName = level.name.lowercase()
        // A new formatter on each call means no SimpleDateFormat instance, which is not
        // thread-safe, is shared between logging threads.
        val sdf: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // The 'Z' in the pattern is a literal, so it is correct only because the zone is set to
        // UTC here.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val timestamp = sdf.format(Date())
        sink(LogEntry(levelName, tag, message, timestamp))
    }

    override fun onComplete(task: Task<Any?>) {
        // On failure the error is only logged and nothing is written; a successful task with a
        // null token also writes nothing.
        if (!task.isSuccessful) {
            Log.w(
                "FirebaseRegService", "Fetching FCM registration token failed", task.exception
            )
            return
        }
        val token = task.result as String?
        if (token != null) {
            RegistrationIntentService.writeTokenToInternalStorage(
                target as RegistrationIntentService,
                token
            )
        }
    }

    override fun onDelegateCreated(lifecycleDelegate: LifecycleDelegate) {
        @Suppress("UNCHECKED_CAST")
        val helper = target as DeferredLifecycleHelper<LifecycleDelegate>
        // The delegate is handed over first so the queued actions replayed below run against it.
        helper.zab(lifecycleDelegate)
        @Suppress("UNCHECKED_CAST")
        val pendingActions = helper.zad() as LinkedList<PendingLifecycleAction>
        // Queued actions replay in insertion order, with helper.zaa() called before each one.
        for (action in pendingActions) {
            helper.zaa()
            action.zab()
        }
        // The queue is cleared only after the loop, because removing entries while iterating the
        // LinkedList would throw ConcurrentModificationException.
        helper.zad().clear()
        helper.zac(null)
    }

    override fun onFailure(exception: Exception) {
        // Only network failures reschedule a refresh; any other exception is ignored here.
        if (exception is FirebaseNetworkException) {
            val logger: Logger = TokenRefresher.logger
            logger.v("Failure to refresh token; scheduling refresh after failure")
            val refresher = (target as TokenRefreshHolder).refresher as TokenRefresher

            // Double the delay up to 960 seconds; any unexpected value restarts at 30.
            when (refresher.retryDelaySeconds.toInt()) {
                // The delay steps through 30, 60, 120, 240, 480 and 960 seconds and then stays at
                // 960; a stored value such as 45 drops back to 30.
                30, 60, 120, 240, 480 -> {
                    refresher.retryDelaySeconds *= 2
                }

                960 -> {
                    refresher.retryDelaySeconds = 960
                }

                else -> {
                    refresher.retryDelaySeconds = 30
                }
            }
            val now = DefaultClock.getInstance().currentTimeMillis()
            // The delay is converted to milliseconds and added to the current time, so 120 seconds
            // gives now + 120000. The same delay is passed to postDelayed, so the logged time
            // matches the posting.
            refresher.nextRefreshAtMillis = refresher.retryDelaySeconds * 1000 + now
            logger.v(TextFormatter.withPrefix(refresher.nextRefreshAtMillis, "Scheduling refresh for "))
            refresher.handler.postDelayed(refresher.refreshTask, refresher.retryDelaySeconds * 1000)
        }
    }

    override fun then(task: Task<Any?>): Any? {
        when (kind) {
            13 -> {
                // checkNotNull below throws if the token result carries no token, which fails this
                // continuation.
                val result = task.result as GetTokenResult
                val firebaseAuth =
                    FirebaseAuth.getInstance((target as FirebaseUser).zza())
                return firebaseAuth.zza(
                    null as ActionCodeSettings?,
                    Preconditions.checkNotNull(result.token)
                )
            }

            18 -> {
                // The action runs only when the client task succeeded. A zzbu error is logged at
                // INFO (level 4) and replaced with a successful placeholder result so the chain
                // continues, while any other error becomes a failed task.
                if (task.isSuccessful) {
                    return (task.result as RecaptchaTasksClient).executeTask(target as RecaptchaAction)
                } else {
                    val exception = Preconditions.checkNotNull(task.exception)
                    if (exception is zzbu) {
                        if (Log.isLoggable("RecaptchaHandler", 4)) {
                            Log.i("RecaptchaHandler", "Ignoring error related to fetching recaptcha config - " + exception.message)
                        }
                        return Tasks.forResult("")
                    } else {
                        return Tasks.forException<Any?>(exception)
                    }
                }
            }

            16 -> {
                val tokenCall = target as RecaptchaTokenCall
                if (task.isSuccessful) {
                    // On success the token string, which may be null, goes straight to
                    // callWithToken.
                    return tokenCall.callWithToken(task.result as String?)
                } else {
                    Log.e("RecaptchaCallWrapper", "Failed to get Recaptcha token, error - " + Preconditions.checkNotNull(task.exception).message + "\n\n Failing open with a fake token.")
                    return tokenCall.callWithToken("NO_RECAPTCHA")
                }
            }
            else -> {
                if (!task.isSuccessful) {
                    // Failures from the previous task pass through unchanged as a failed task.
                    return Tasks.forException<Any?>(Preconditions.checkNotNull(task.exception))
                }

                val result = task.result as zzair?

                if (result !is zzaix) {
                    ErrorHelper.fail(
                        TextJoiner.join(
                            "Response should be an instance of StartTotpMfaEnrollmentResponse but was ",
                            result!!.javaClass.name,
                            "."))
                    return null
                }

                // Each required field must be non-empty, otherwise checkNotEmpty throws and the
                // continuation fails.
                val sharedSecretKey = Preconditions.checkNotEmpty(result.zzf())
                val hashingAlgorithm = Preconditions.checkNotEmpty(result.zze())
                result.zzc()
                result.zzb()
                result.zzd()
                val sessionInfo = Preconditions.checkNotEmpty(result.zza())

                val firebaseAuth = target as FirebaseAuth
                val totpResult = AuthTaskResult(6)
                Preconditions.checkNotEmpty(sessionInfo, "sessionInfo cannot be empty.")
                Preconditions.checkNotNull(firebaseAuth, "firebaseAuth cannot be null.")
                Preconditions.checkNotEmpty(
                    sharedSecretKey,
                    "sharedSecretKey cannot be empty. This is required to generate QR code URL."
                )
                Preconditions.checkNotEmpty(hashingAlgorithm, "hashAlgorithm cannot be empty.")
                return Tasks.forResult(totpResult)
            }
        }
    }

    override fun zza(key: String?, message: String?, bundle: Bundle?) {
        val zzlj = target as zzlj
        // TextUtils.isEmpty treats null as empty, so a null or empty key logs the _err event
        // through zzB without a key; otherwise zzI also receives the key.
        if (TextUtils.isEmpty(key)) {
            zzlj.zzB("auto", "_err", bundle)
        } else {
            zzlj.zzI("auto", "_err", bundle, key)
        }
    }

    companion object {
        @JvmStatic
        fun parseCode(string: String?): CallbackHandler {
            val result =
                if (TextUtils.isEmpty(string) || string!!.length > 1) zzji.UNINITIALIZED
                else zzjl.zzj(string!![0])
            return CallbackHandler(result, 19)
        }
    }
}
