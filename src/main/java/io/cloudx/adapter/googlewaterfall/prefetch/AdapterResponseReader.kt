/*
 * Turns a Google ResponseInfo into an ExtractedFill, the LoadedAdResponse that the preloader
 * facade stores per preload id and reports back through latestResponse.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.ResponseInfo
import io.cloudx.adapter.googlecommon.LoadedAdResponse

/**
 * Reads the winning fill from a [ResponseInfo] through public accessors only;
 * blank values are carried as null, and `adUnitId` is left null.
 */
object AdapterResponseReader {

    data class ExtractedFill(
        override val winnerSourceName: String?,
        override val winnerInstanceName: String?,
        override val mediationGroupName: String?,
        override val creativeId: String?,
        override val responseId: String?,
        override val adUnitId: String? = null
    ) : LoadedAdResponse

    fun extract(info: ResponseInfo?): ExtractedFill {
        // With no response, this returns a fill whose fields are all null rather than null itself,
        // so callers need no null check.
        if (info == null) return ExtractedFill(null, null, null, null, null)
        val adapter = info.loadedAdapterResponseInfo
        // Mediation group and creative id come from the response extras bundle under fixed keys; a
        // missing bundle or key yields null.
        val extras = info.responseExtras
        return ExtractedFill(
            winnerSourceName = adapter?.adSourceName?.takeIf { it.isNotBlank() },
            winnerInstanceName = adapter?.adSourceInstanceName?.takeIf { it.isNotBlank() },
            mediationGroupName = extras?.getString("mediation_group_name")?.takeIf { it.isNotBlank() },
            creativeId = extras?.getString("creative_id")?.takeIf { it.isNotBlank() },
            responseId = info.responseId?.takeIf { it.isNotBlank() },
        )
    }
}
