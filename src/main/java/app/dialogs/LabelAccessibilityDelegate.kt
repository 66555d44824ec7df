/*
 * Gives a view's standard click action a custom label that accessibility services announce.
 */
package app.dialogs

import android.view.View

import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat

class LabelAccessibilityDelegate(label: String?) : AccessibilityDelegateCompat() {
    private val label: String?

    init {
        this.label = label
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat?) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // Reusing ACTION_CLICK's id overrides the label of the existing click action instead of
        // adding a second action. A label of "Close" names the click "Close".
        val action =
            AccessibilityActionCompat(AccessibilityActionCompat.ACTION_CLICK.id, label)
        info?.addAction(action)
    }
}
