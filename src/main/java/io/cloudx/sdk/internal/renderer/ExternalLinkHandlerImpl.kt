package io.cloudx.sdk.internal.renderer

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.annotation.VisibleForTesting
import androidx.browser.customtabs.CustomTabsIntent

import java.net.URISyntaxException
import java.util.Locale

/**
 * Default [ExternalLinkHandler]. Launch modes by scheme:
 *  - [INTENT_SCHEME] (`intent://`): `Intent.parseUri`, `startActivity`, falling back to
 *    `browser_fallback_url` in a Custom Tab if nothing handles the intent.
 *  - [MARKET_SCHEME] (`market://`): plain `ACTION_VIEW` activity launch.
 *  - everything else (`http(s)://`, etc.): Custom Tab.
 *
 * Each launch reports its outcome as a [Result] instead of throwing.
 */
internal class ExternalLinkHandlerImpl(
  private val context: Context,
) : ExternalLinkHandler {

  override fun invoke(uri: String): Result<Unit> {
    val parsedUri = Uri.parse(uri)
    return when (launchModeForScheme(parsedUri.scheme)) {
      ExternalLaunchMode.IntentScheme -> tryStartIntentUri(uri)
      ExternalLaunchMode.Activity -> tryStartActivity(parsedUri)
      ExternalLaunchMode.CustomTabs -> tryStartCustomTabs(parsedUri)
    }
  }

  @VisibleForTesting
  internal fun launchModeForScheme(scheme: String?): ExternalLaunchMode = when (scheme?.lowercase(Locale.ROOT)) {
    INTENT_SCHEME -> ExternalLaunchMode.IntentScheme
    MARKET_SCHEME -> ExternalLaunchMode.Activity
    else -> ExternalLaunchMode.CustomTabs
  }

  private fun tryStartIntentUri(uriString: String): Result<Unit> {
    val intent = try {
      Intent.parseUri(uriString, Intent.URI_INTENT_SCHEME).apply {
        // Clearing component and selector leaves only an implicit intent, so the link cannot name
        // a specific activity to start.
        component = null
        selector = null
        // Only browsable activities may take it, and the link may grant no access to this app's URIs.
        addCategory(Intent.CATEGORY_BROWSABLE)
        flags = flags and URI_GRANT_FLAGS.inv()
        // NEW_TASK is required because context may not be an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
    } catch (e: URISyntaxException) {
      // A malformed intent URI returns a failure without any launch attempt.
      return Result.failure(e)
    }

    // Only ActivityNotFoundException triggers the fallback. Any other error, or a missing fallback
    // URL, surfaces as the original failure.
    return runCatching { context.startActivity(intent) }
      .recoverCatching { e ->
        if (e !is ActivityNotFoundException) throw e

        // Nothing handled the intent: fall back to the `S.browser_fallback_url` in a Custom Tab.
        val fallbackUrl: String = intent.getStringExtra("browser_fallback_url") ?: throw e
        val customTabsIntent = CustomTabsIntent.Builder()
          .setUrlBarHidingEnabled(true)
          .build()
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        customTabsIntent.launchUrl(context, Uri.parse(fallbackUrl))
      }
  }

  private fun tryStartActivity(uri: Uri): Result<Unit> = runCatching {
    context.startActivity(
      Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
  }

  private fun tryStartCustomTabs(uri: Uri): Result<Unit> = runCatching {
    val customTabsIntent = CustomTabsIntent.Builder()
      .setUrlBarHidingEnabled(true)
      .build()
    customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    customTabsIntent.launchUrl(context, uri)
  }

  private companion object {
    const val INTENT_SCHEME = "intent"
    const val MARKET_SCHEME = "market"
    const val URI_GRANT_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
      Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
  }
}
