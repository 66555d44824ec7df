/*
 * Base ViewModel whose helper lets subclasses update LiveData from any thread.
 */
package viewmodel

import android.app.Application
import android.os.Build
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

open class MainThreadViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Null or non-mutable LiveData is silently ignored. Off the main thread the value is posted,
     * and several posts made before delivery keep only the last one.
     */
    protected fun <T> setValueSafely(data: LiveData<T>?, t: T) {
        if (data is MutableLiveData<T>)
            // Both branches test for the main thread; Looper.isCurrentThread only exists from API
            // 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Looper.getMainLooper().isCurrentThread())
                    data.value = t
                else
                    data.postValue(t)
            } else {
                if (Looper.getMainLooper() == Looper.myLooper())
                    data.value = t
                else
                    data.postValue(t)
            }
    }
}
