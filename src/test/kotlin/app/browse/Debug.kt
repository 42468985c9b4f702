package app.browse

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import com.melvenia.app.AppDriver

internal fun AppDriver.dump() {
    fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    fun p(n: SemanticsNode, d: Int) {
        println("DUMP " + "  ".repeat(d) + n.boundsInRoot + " " + n.config.toString().take(150))
        n.children.forEach { p(it, d + 1) }
    }
    p(find(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode, 0)
}
