package examples

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import cloudx.backend.MediationBackend
import com.unity3d.player.UnityPlayer
import io.cloudx.sdk.internal.testing.CXDebugConfig
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The engine's part, and no more: under Robolectric it makes an activity, hands it to the Unity
 * player stand-in, starts the local backends and then reads commands from standard input, one a
 * line: `Bridge.method args...` calls a bridge as the engine would; `backend.command args...` talks
 * to a local backend; `wait <ms>` lets the main looper run; `tap <label>` taps the button or row of
 * that label on the frontmost screen (such as an ad's Close or Skip); `screen` prints that screen,
 * `menu <title>` picks its menu item and `back` closes it. Messages to the engine and listener
 * callbacks, and what the app sends out (a share), print one a line.
 */
@RunWith(RobolectricTestRunner::class)
class Host {
    private val bridges = mapOf(
        "GartelorBridge" to "co.gartelor.sdk.bridge.GartelorBridge",
        "GartelorLinkBridge" to "co.gartelor.link.bridge.GartelorLinkBridge",
        "JniBridge" to "io.cloudx.sdk.jni_bridge.JniBridge",
        "UnityBridge" to "io.cloudx.sdk.jni_bridge.UnityBridge",
    )

    /** Host commands of the local backends, by backend name; each answers with a line. */
    private val backends = mutableMapOf<String, (command: String, args: String) -> String>()

    /** Base URLs of the local backends; `$name` in an input line stands for the URL. */
    private val urls = mutableMapOf<String, String>()

    private lateinit var activity: Activity

    @Test
    fun run() {
        val app = Robolectric.buildActivity(Activity::class.java).setup()
        activity = app.get()
        // `app.background` / `app.foreground`: the player leaves the game and comes back.
        backends["app"] = { command, _ ->
            if (command == "background") app.pause().stop() else app.start().resume()
            "moved to $command"
        }
        UnityPlayer.currentActivity = activity
        UnityPlayer.receiver = UnityPlayer.MessageReceiver { target, method, message ->
            println("UnitySendMessage $target.$method $message")
        }
        startBackends()
        generateSequence(::readLine).forEach { raw ->
            val line = urls.entries.fold(raw.trim()) { text, (name, url) -> text.replace("$" + name, url) }
            if (line.isEmpty() || line.startsWith("#")) return@forEach
            runCatching { execute(line) }.onFailure { println("host: ${it.rootMessage()}") }
            settle(SETTLE_MS)
        }
        settle(SETTLE_MS * 3)
    }

    private fun startBackends() {
        val mediation = MediationBackend()
        CXDebugConfig.initServer = CXDebugConfig.InitServer(mediation.configUrl)
        backends["cloudx"] = mediation::command
        val rewards = gartelor.backend.RewardsBackend()
        backends["backend"] = rewards::command
        urls["backend"] = rewards.url
        println("backend: rewards backend at ${rewards.url}")
    }

    private fun execute(line: String) {
        val head = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "")
        if (head == "wait") return settle(rest.trim().toLong())
        if (head == "tap") return println("tap $rest: " + Screens.tap(top, rest.trim()))
        if (head == "screen") return Screens.lines(top).forEach(::println)
        if (head == "menu") return Screens.menu(top, rest.trim())
        if (head == "back") return top.finish()
        val target = head.substringBefore('.')
        val name = head.substringAfter('.')
        backends[target]?.let { return println("$target: ${it(name, rest)}") }
        val type = Class.forName(bridges[target] ?: error("unknown command $head"))
        val receiver = runCatching { type.getField("INSTANCE").get(null) }.getOrNull()
        val candidates = type.methods.filter { it.name == name }
        require(candidates.isNotEmpty()) { "$target has no method $name" }
        val method = candidates.firstOrNull { valueParams(it) == tokens(rest, valueParams(it)).size }
            ?: candidates.first()
        val args = tokens(rest, valueParams(method)).iterator()
        val values = method.parameterTypes.map { p ->
            when {
                Context::class.java.isAssignableFrom(p) -> activity
                isListener(p) -> printing(p)
                else -> convert(args.next(), p)
            }
        }
        val result = try {
            method.invoke(if (Modifier.isStatic(method.modifiers)) null else receiver, *values.toTypedArray())
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        if (method.returnType != Void.TYPE && result != Unit) println("$head -> $result")
    }

    private val top: Activity get() = StartedActivities.current.lastOrNull() ?: activity

    private fun valueParams(m: Method) =
        m.parameterTypes.count { !Context::class.java.isAssignableFrom(it) && !isListener(it) }

    /** Splits the arguments into [n] tokens at spaces; the last one takes the rest of the line. */
    private fun tokens(rest: String, n: Int): List<String> =
        if (n == 0 || rest.isBlank()) emptyList() else rest.trim().split(Regex("\\s+"), n)

    private fun isListener(p: Class<*>) = p.isInterface && p.name != "java.lang.CharSequence" &&
        !p.name.startsWith("java.") && !p.name.startsWith("kotlin.")

    private fun convert(token: String, p: Class<*>): Any? = when {
        token == "null" && !p.isPrimitive -> null
        p == String::class.java -> token
        p == Int::class.javaPrimitiveType || p == Int::class.javaObjectType -> token.toInt()
        p == Long::class.javaPrimitiveType || p == Long::class.javaObjectType -> token.toLong()
        p == Double::class.javaPrimitiveType || p == Double::class.javaObjectType -> token.toDouble()
        p == Float::class.javaPrimitiveType || p == Float::class.javaObjectType -> token.toFloat()
        p == Boolean::class.javaPrimitiveType || p == Boolean::class.javaObjectType -> token.toBoolean()
        p.isEnum -> p.enumConstants.first { (it as Enum<*>).name.equals(token, ignoreCase = true) }
        else -> error("can't pass '$token' as ${p.simpleName}")
    }

    /** A listener that prints each callback as one line. */
    private fun printing(p: Class<*>): Any = Proxy.newProxyInstance(p.classLoader, arrayOf(p)) { proxy, m, a ->
        when (m.name) {
            "toString" -> "printing ${p.simpleName}"
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === a?.get(0)
            else -> {
                println("callback ${p.simpleName}.${m.name}(${a.orEmpty().joinToString()})")
                null
            }
        }
    }

    /** Lets the main looper run for about [ms] milliseconds of real time. */
    private fun settle(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((ms / STEP_MS).toInt().coerceAtLeast(1)) {
            Thread.sleep(STEP_MS)
            looper.idleFor(Duration.ofMillis(STEP_MS))
            StartedActivities.advance()
            StartedActivities.sent.forEach {
                val sent = it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: it
                println("host: sent ${sent.action} ${sent.getStringExtra(Intent.EXTRA_TEXT)}")
            }
            StartedActivities.sent.clear()
        }
    }

    private fun Throwable.rootMessage(): String = (cause?.takeIf { it !== this }?.rootMessage())
        ?: "${javaClass.simpleName}: $message"

    companion object {
        private const val STEP_MS = 50L
        private const val SETTLE_MS = 1000L

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Host::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
