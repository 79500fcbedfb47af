// Stand-in for the LevelPlay mediation SDK (an ad service, not on Maven Central): it keeps the
// impression-data listeners, and hands each impression that its ads report to them.
package com.unity3d.mediation

import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import java.util.concurrent.CopyOnWriteArrayList

object LevelPlay {
    private val listeners = CopyOnWriteArrayList<LevelPlayImpressionDataListener>()

    @JvmStatic
    fun addImpressionDataListener(listener: LevelPlayImpressionDataListener) {
        listeners.addIfAbsent(listener)
    }

    @JvmStatic
    fun removeImpressionDataListener(listener: LevelPlayImpressionDataListener) {
        listeners.remove(listener)
    }

    /** An impression of a LevelPlay ad, as the LevelPlay SDK reports it when the ad shows. */
    @JvmStatic
    fun onImpression(impressionData: LevelPlayImpressionData) {
        listeners.forEach { it.onImpressionSuccess(impressionData) }
    }
}
