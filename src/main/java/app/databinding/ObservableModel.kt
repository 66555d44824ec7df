/*
 * Open base class giving subclasses BaseObservable's data-binding change notification.
 */
package app.databinding

import androidx.databinding.BaseObservable

open class ObservableModel : BaseObservable() {
    companion object

}
