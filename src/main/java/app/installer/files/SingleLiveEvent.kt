/*
 * Extends MutableLiveData so that each value set reaches an observer at most once. setValue marks
 * the value pending, and the wrapped observer clears that mark before passing the value on.
 */
package app.installer.files

import android.util.Log
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

class SingleLiveEvent<T> : MutableLiveData<T>() {

        private val hasPendingValue = AtomicBoolean(false)

        @MainThread
        override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
            // With several observers, the first one to run clears the flag, so the others skip
            // that value.
            if (hasActiveObservers()) {
                Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.")
            }

            // Deliver a value only once, while it is still pending
            super.observe(owner) { t ->
                if (hasPendingValue.compareAndSet(true, false)) {
                    observer.onChanged(t)
                }
            }
        }

        @MainThread
        override fun setValue(value: T?) {
            // The flag is set before super.setValue dispatches, so observers find the value
            // pending.
            hasPendingValue.set(true)
            super.setValue(value)
        }
    }
