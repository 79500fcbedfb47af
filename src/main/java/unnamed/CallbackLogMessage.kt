/*
 * Turns a numeric selector into a value for one string, built only when invoke runs. Most
 * selectors return a log text that embeds the string, some return the string unchanged, and one
 * returns its bytes. Selector 0 instead passes the string to the link-completed callback.
 */
package unnamed

import co.gartelor.sdk.api.Gartelor

/**
 * Builds a log message (or value) for [extra], chosen by [whichLog].
 */
internal class CallbackLogMessage(private val extra: String, private val whichLog: Int) : () -> Any? {
    override fun invoke(): Any? {
        return when (whichLog) {
            0 -> {
                // Selector 0 is the only case with a side effect, and it returns Unit rather than
                // a message.
                Gartelor.onLinkCompleted.invoke(extra)
                Unit
            }
            1 -> "Callback - onCalendarEvent: $extra"
            2 -> "Callback - onExpand: $extra"
            3 -> "Callback - onOpen: $extra"
            4 -> "Callback - onOpenPrivacySheet: $extra"
            5 -> "Callback - onPlayVideo: $extra"
            6 -> "Callback - onStorePicture: $extra"
            7 -> extra
            8 -> "$extra is unknown"
            9 -> "URL $extra is missing parameters"

            10 -> extra
            11 -> extra
            12 -> extra

            13 -> "handleJsCommand - $extra"
            14 -> "unregistered message listener: $extra"
            // Only the character count of extra is logged, not its content.
            15 -> "evaluating js (${extra.toString().length} chars)"

            // Kotlin's toByteArray encodes the string as UTF-8.
            16 -> extra.toByteArray()
            17 -> "target - $extra"
            18 -> "target - $extra"
            19 -> "Can't parse change layout value to ElementLayoutParams - $extra"
            20 -> "target - $extra"
            21 -> "target - $extra"
            22 -> extra
            23 -> extra
            24 -> extra
            25 -> "target - $extra"
            26 -> "target - $extra"
            27 -> "target - $extra"
            28 -> extra
            else -> "target - $extra"
        }
    }
}
