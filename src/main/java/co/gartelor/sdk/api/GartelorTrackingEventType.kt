package co.gartelor.sdk.api

/**
 * Event types that can be tracked.
 *
 * The available events are:
 *
 *  - Promo events — [PromoLoad] and [PromoClick];
 *  - Notification events — [NotificationsReceive], [NotificationsShow], and [NotificationClick];
 *  - Reward events — [InGameRewardGrantDelivered];
 *  - Popup events — [PopupShow], [PopupDismiss], and [PopupCtaClick].
 */
@GartelorInternalSdkApi
sealed class GartelorTrackingEventType(val type: String) {

    /**
     * Promo event.
     *
     * Track when the promo is loaded.
     *
     * @param state State of the promo.
     */
    data class PromoLoad(val state: String) : GartelorTrackingEventType(type = "link_promo_load")

    /**
     * Promo event.
     *
     * Track when the user clicks the promo.
     *
     * @param state State of the promo.
     */
    data class PromoClick(val state: String) : GartelorTrackingEventType(type = "link_promo_click")

    /**
     * Notification event.
     *
     * Tracks the notifications that were received.
     */
    data class NotificationsReceive(val notificationIds: List<String>) :
        GartelorTrackingEventType(type = "link_notifications_receive")

    /**
     * Notification event.
     *
     * Tracks the notifications that were shown to the user.
     */
    data class NotificationsShow(val notificationIds: List<String>) :
        GartelorTrackingEventType(type = "link_notifications_show")

    /**
     * Notification event.
     *
     * Track when the user clicks a notification.
     *
     * @param notificationId Id of the clicked notification.
     */
    data class NotificationClick(val notificationId: String) :
        GartelorTrackingEventType(type = "link_notification_click")

    /**
     * Reward event.
     *
     * Track when in-game reward is delivered to the user.
     */
    data class InGameRewardGrantDelivered(val grantId: String) :
        GartelorTrackingEventType(type = "link_in_game_reward_grant_delivered")

    /**
     * Popup event.
     *
     * Track when the popup is shown.
     */
    object PopupShow : GartelorTrackingEventType(type = "link_popup_show") {
        /**
         * A plain object would otherwise print its class name and an identity hash, which changes
         * between runs; this keeps the output stable and in line with the names the data class
         * events print, such as "PromoLoad(state=...)".
         */
        override fun toString(): String =
            "PopupShow"
    }

    /**
     * Popup event.
     *
     * Track when the user closes a popup.
     */
    object PopupDismiss : GartelorTrackingEventType(type = "link_popup_dismiss") {
        /**
         * Fixed name instead of the default class-name-and-hash output, so logs match the other
         * events; keep it equal to the object name.
         */
        override fun toString(): String =
            "PopupDismiss"
    }

    /**
     * Popup event.
     *
     * Track when the user clicks the popup CTA button.
     */
    object PopupCtaClick : GartelorTrackingEventType(type = "link_popup_cta_click") {
        /**
         * Same stable name as the other popup objects; renaming the object does not update this
         * string.
         */
        override fun toString(): String =
            "PopupCtaClick"
    }
}
