/*
 * Updates the editor for one animation frame. It moves the spinners between two translations in
 * step with the animated fraction, shrinks the expandable view as the animated value grows, and
 * offsets the editor layout by that value less a growing share of the last add-section height.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.animation.ValueAnimator
import android.view.View
import android.widget.LinearLayout
import com.obtavan.netnanny.screens.normalize
import ru.escapetech.zift.parent.R

internal class DisplayFlatAnimatorListener(
        private val valueAnimator: ValueAnimator,
        private val startSpinnersTranslationY: Float,
        private val endSpinnersTranslationY: Float,
        private val controller: ScheduleEditFragment.EditorBlockController
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        with(controller.fragment.requireView()) {
            findViewById<LinearLayout>(R.id.spinners).translationY = normalize(
                    this@DisplayFlatAnimatorListener.valueAnimator.animatedFraction,
                    startSpinnersTranslationY,
                    endSpinnersTranslationY)
            // The cast assumes the captured animator animates float values.
            val animatedValue = this@DisplayFlatAnimatorListener.valueAnimator.animatedValue as Float
            findViewById<View>(R.id.expandable).layoutParams.height =
                    Math.max(controller.lastEditorHeight - animatedValue, 0f).toInt()
            findViewById<View>(R.id.expandable).requestLayout()
            // At fraction 1 the offset is the value minus the whole lastAddHeight.
            findViewById<LinearLayout>(R.id.editorLayout).translationY = animatedValue -
                    valueAnimator.animatedFraction * controller.lastAddHeight
        }
    }
}
