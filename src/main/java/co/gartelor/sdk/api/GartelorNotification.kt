package co.gartelor.sdk.api

/**
 * In-App Notification
 *
 * @param id Notification's id
 * @param title Text to use as heading
 * @param body Text to use as content
 * @param timestamp The timestamp of the notification
 * @param type Notification type: 'popup', 'tray'
 */
data class GartelorNotification(
    val id: String,
    val title: String,
    val body: String,
    val timestamp: String,
    val display: GartelorNotificationDisplay,
    val iconUrl: String? = null
) {
    /**
     * Maps message onto body; an unknown or null-matching type becomes POPUP, and iconUrl stays
     * null.
     */
    constructor(id: String, title: String, message: String, timestamp: String, type: String) : this(
        id = id,
        title = title,
        body = message,
        timestamp = timestamp,
        display = GartelorNotificationDisplay.fromString(type)
    )

    @Deprecated("Use body instead.", ReplaceWith("body"))
    val message: String
        get() = body

    /**
     * Read back from display, so an unrecognised type passed in returns "popup".
     */
    @Deprecated("Use display instead.", ReplaceWith("display"))
    val type: String
        get() = display.value
}
