// The user's side of the host for the start and the tests: the screen's text, touches, the clock running.
package dev.veldania.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
class Screen(private val activity: Activity) {
    private fun roots(): List<RootForTest> {
        fun find(view: View): List<RootForTest> = if (view is RootForTest) listOf(view)
            else (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).flatMap { find(group.getChildAt(it)) } }.orEmpty()
        // The activity's window, then the dialogs' windows above it.
        val views = listOf(activity.window.decorView) + org.robolectric.shadows.ShadowDialog.getShownDialogs().mapNotNull { it.window?.decorView }
        return views.flatMap(::find).distinct()
    }

    private fun nodes(merged: Boolean = false, roots: List<RootForTest> = roots()): List<SemanticsNode> =
        roots.flatMap { it.measureAndLayoutForTest(); it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged) }

    private fun SemanticsNode.text(): String? =
        config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
            ?: config.getOrNull(SemanticsProperties.EditableText)?.text

    /** The text on screen, in the order it is laid out. */
    fun texts(): List<String> = nodes().mapNotNull { it.text() }

    fun shows(text: String) = texts().any { text in it }

    /** Touches the first (or nth) clickable element that shows this text (or is described by it). */
    fun click(text: String, nth: Int = 0) {
        // a dialog above the page takes the touch first
        val node = nodes(merged = true, roots().reversed()).filter {
            it.config.getOrNull(SemanticsActions.OnClick) != null && (it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> t.text == text }
                || it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text))
        }.getOrNull(nth) ?: nodes().firstOrNull { it.text() == text }?.parent?.children?.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null } // a switch beside its label
            ?: error("nothing on screen that can be touched shows \"$text\": ${texts()}")
        checkNotNull(node.config[SemanticsActions.OnClick].action).invoke()
        advance(300)
    }

    /** Drags the first slider on screen to this value. */
    fun slide(value: Float) {
        checkNotNull(nodes().first { it.config.getOrNull(SemanticsActions.SetProgress) != null }.config[SemanticsActions.SetProgress].action).invoke(value)
        advance(100)
    }

    /** Scrolls the lists on screen item by item until this text shows. */
    fun scrollTo(text: String) {
        for (node in nodes()) {
            val scroll = node.config.getOrNull(SemanticsActions.ScrollToIndex)?.action ?: continue
            var index = 0
            while (!shows(text) && runCatching { scroll(index++) }.isSuccess) advance(40)
            if (shows(text)) return
        }
    }

    /** Runs the main looper for this much of its clock, letting the app's own threads keep pace; the screen is laid out as the display draws it. */
    fun advance(millis: Long, step: Long = 20) {
        var passed = 0L
        while (passed < millis) {
            Thread.sleep(3)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            roots().forEach(RootForTest::measureAndLayoutForTest)
            passed += step
        }
    }

    fun screenshot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
