package examples

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.fakes.RoboMenu

/**
 * The system's part for the screens that the app starts: Robolectric starts no activity by itself,
 * so the host creates each one here, reads what it shows and taps it as a user would.
 */
object Screens {

    @Suppress("UNCHECKED_CAST")
    fun open(intent: Intent) = Robolectric.buildActivity(
        Class.forName(intent.component!!.className) as Class<Activity>, intent,
    ).setup()

    /** The screen as lines of text: a horizontal row is one line, other groups one line a child. */
    fun lines(activity: Activity): List<String> =
        listOf("== ${activity.title} ==") + lines(activity.findViewById<View>(android.R.id.content)!!)

    private fun lines(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is LinearLayout && view.orientation == LinearLayout.HORIZONTAL ->
            listOf(texts(view).joinToString(" | ")).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { lines(view.getChildAt(it)) }
        else -> texts(view)
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString().replace("\n", " / ")).filter { it.isNotEmpty() }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the row whose text starts with [text]. */
    fun tap(activity: Activity, text: String) {
        var view: View? = find(activity.window.decorView, text) ?: error("no '$text' on screen")
        while (view != null && !view.isClickable) view = view.parent as? View
        view?.performClick() ?: error("'$text' can't be tapped")
    }

    private fun find(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text.startsWith(text) }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Picks the options menu item titled [title]. */
    fun menu(activity: Activity, title: String) {
        val menu = RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }
        val item = (0 until menu.size()).map(menu::getItem).firstOrNull { it.title == title } ?: error("no menu item '$title'")
        activity.onOptionsItemSelected(item)
    }
}
