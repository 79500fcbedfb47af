/*
 * Builds the tracking events store on a file with the SDK's logger and pairs the offer and reward
 * hub screen contexts with the events tracked when each screen opens and closes.
 */
package co.gartelor.link.tracking

import co.gartelor.sdk.api.Gartelor
import java.io.File
import unnamed.Event
import unnamed.LinkingStore
import unnamed.OfferScreenContext
import unnamed.OfferScreenIdentity
import unnamed.OfferScreenPreferences
import unnamed.RewardHubScreenContext
import unnamed.RewardHubScreenIdentity
import unnamed.RewardHubScreenPreferences

/** The tracking events store. */
internal typealias TrackingEventsStore = LinkingStore

/**
 * Shares the typealias's name, so call sites read like a constructor call.
 */
internal fun TrackingEventsStore(file: File): TrackingEventsStore = LinkingStore(file, Gartelor.logger)

/** The events tracked when a screen opens and closes. */
class ScreenEventFactory(val opened: Event, val closed: Event)

val OfferScreenFactory = OfferScreenContext
val OfferEventFactory = ScreenEventFactory(OfferScreenIdentity, OfferScreenPreferences)
val RewardHubScreenFactory = RewardHubScreenContext
val RewardHubEventFactory = ScreenEventFactory(RewardHubScreenIdentity, RewardHubScreenPreferences)
