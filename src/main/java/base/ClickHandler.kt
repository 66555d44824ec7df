package base

import android.view.View

/**
 * Click callback that the user screens and the data bindings share: the clicked view and the data
 * of the item it belongs to (null for plain buttons).
 */
interface ClickHandler<T> {
    fun onClick(view: View, data: T?)
}
