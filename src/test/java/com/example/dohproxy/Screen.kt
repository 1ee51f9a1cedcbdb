/*
 * Test helper that launches MainActivity under Robolectric and reads and drives it through the
 * Compose semantics tree. Each query walks the tree afresh from the activity's window. Every
 * action runs the node's semantics action directly, then settles the main looper so that
 * recomposition has happened before the next read.
 */
package com.example.dohproxy

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.example.dohproxy.settings.AppSettings
import com.example.dohproxy.vpn.DohStats
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * MainActivity as Robolectric launches it, read and driven through its Compose semantics tree
 * (Compose's own test libraries are not served here).
 */
class Screen(val activity: MainActivity) {
    fun settle() {
        // Advances the paused main looper by one second. This runs posted work such as
        // recomposition and state flow collection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun nodes(): List<SemanticsNode> {
        // Depth-first search of the view tree for the first Compose root. The !! below fails if
        // the window has none.
        fun root(view: View): ViewRootForTest? =
            view as? ViewRootForTest ?: (view as? ViewGroup)?.let { group ->
                (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) }
            }
        // Pre-order, so nodes come in tree order. fields() and type() rely on that order; the
        // tests expect the foreign field first, then the China field.
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        return all(root(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode)
    }

    private fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /**
     * The first node whose text includes the label. If no node matches, this throws
     * NoSuchElementException.
     */
    private fun node(text: String) = nodes().first { text in texts(it) }

    fun texts(): List<String> = nodes().flatMap(::texts)

    fun fields(): List<String> = nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text }

    fun click(text: String) {
        // Runs the click action without any touch event.
        node(text).config[SemanticsActions.OnClick].action!!()
        settle()
    }

    fun type(field: Int, text: String) {
        // field counts only nodes that accept SetText, in tree order.
        nodes().filter { SemanticsActions.SetText in it.config }[field].config[SemanticsActions.SetText]
            .action!!(AnnotatedString(text))
        settle()
    }

    /** The screen as a picture; drawing needs Robolectric's native graphics. */
    fun picture(): Bitmap {
        val view = activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /** The colour just inside the left end of the control labelled [text]. */
    fun colourAt(text: String): Int {
        val bounds = node(text).boundsInWindow
        return picture().getPixel(bounds.left.toInt() + 4, bounds.center.y.toInt())
    }

    companion object {
        /** Launches the app with the given stored DoH settings and a cleared proxy state. */
        fun launch(foreignDoh: String? = null, chinaDoh: String? = null): Screen {
            // State is reset and stored before the activity is built, so its first composition
            // reads it. setup() takes the activity through create, start and resume and makes it
            // visible.
            DohStats.resetCount()
            DohStats.setRunning(false)
            AppSettings.ensureInitialized(RuntimeEnvironment.getApplication())
            foreignDoh?.let { AppSettings.foreignDohUrl = it }
            chinaDoh?.let { AppSettings.chinaDohUrl = it }
            return Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get()).also { it.settle() }
        }
    }
}
