/*
 * Array adapter base that adds one mutable isChecked flag for subclasses and callers.
 */
package app.adapter

import android.app.Activity
import android.widget.ArrayAdapter

abstract class SelectableArrayAdapter<T>(activity: Activity, resource: Int, items: List<T>) :
    ArrayAdapter<T>(activity, resource, items) {
    var isChecked: Boolean = false
}
