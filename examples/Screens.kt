package examples

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.fakes.RoboMenu

/**
 * What a user sees and does on a screen of the app: reads what it shows, taps it and picks its menu
 * items.
 */
object Screens {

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

    private fun texts(view: View): List<String> = if (view.visibility != View.VISIBLE) emptyList() else when (view) {
        is TextView -> listOf(view.text.toString().replace("\n", " / ")).filter { it.isNotEmpty() }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps the button or row whose text starts with [text]; false when none is on screen. */
    fun tap(activity: Activity, text: String): Boolean {
        var view: View? = find(activity.window.decorView, text)
        while (view != null && !view.isClickable) view = view.parent as? View
        return view?.performClick() ?: false
    }

    private fun find(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text.startsWith(text) && it.isShown }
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
