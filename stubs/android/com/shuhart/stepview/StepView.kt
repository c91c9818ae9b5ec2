// Stand-in for the StepView library view, which no registry serves: a text view that lists the
// steps given by android:entries and marks the done ones and the current one.
package com.shuhart.stepview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class StepView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private val steps: List<String> =
        attrs?.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "entries", 0)
            ?.takeIf { it != 0 }?.let { context.resources.getStringArray(it).toList() } ?: emptyList()

    var currentStep = 0
        private set
    var isDone = false
        private set

    init {
        render()
    }

    /**
     * This stub ignores animate, which the library uses to animate the change.
     */
    fun go(step: Int, animate: Boolean) {
        currentStep = step.coerceIn(0, maxOf(steps.size - 1, 0))
        render()
    }

    fun done(done: Boolean) {
        isDone = done
        render()
    }

    private fun render() {
        text = steps.mapIndexed { i, step ->
            when {
                isDone || i < currentStep -> "✓ $step"
                i == currentStep -> "● $step"
                else -> "○ $step"
            }
        }.joinToString("   ")
    }
}
