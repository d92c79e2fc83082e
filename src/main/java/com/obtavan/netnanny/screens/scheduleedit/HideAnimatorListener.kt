/*
 * Updates the editor for one frame of hiding it. The expandable height becomes the last editor
 * height minus the animated value and the add height, clamped at zero, while the editor layout
 * moves by the value less a growing share of that add height.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.animation.ValueAnimator
import android.view.View
import android.widget.LinearLayout
import ru.escapetech.zift.parent.R

internal class HideAnimatorListener(
        private val valueAnimator: ValueAnimator,
        private val controller: ScheduleEditFragment.EditorBlockController
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        with(controller.fragment.requireView()) {
            val animatedValue = this@HideAnimatorListener.valueAnimator.animatedValue as Float
            findViewById<View>(R.id.expandable).layoutParams.height =
                    Math.max(controller.lastEditorHeight - animatedValue - controller.lastAddHeight, 0f).toInt()
            findViewById<View>(R.id.expandable).requestLayout()
            // Example: at fraction 0.5 with add height 80, the offset is the value minus 40.
            findViewById<LinearLayout>(R.id.editorLayout).translationY = animatedValue -
                    valueAnimator.animatedFraction * controller.lastAddHeight
        }
    }
}
