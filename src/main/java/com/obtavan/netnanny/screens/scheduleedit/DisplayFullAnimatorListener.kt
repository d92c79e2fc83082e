/*
 * Updates the editor for one frame of the full display. The spinners follow the animated fraction
 * between two translations, the expandable height is the last editor height minus the value and
 * the add-section height, and the editor layout is translated by the value itself.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.animation.ValueAnimator
import android.view.View
import android.widget.LinearLayout
import com.obtavan.netnanny.screens.normalize
import ru.escapetech.zift.parent.R

internal class DisplayFullAnimatorListener(
        private val valueAnimator: ValueAnimator,
        private val startSpinnersTranslationY: Float,
        private val endSpinnersTranslationY: Float,
        private val controller: ScheduleEditFragment.EditorBlockController
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        with(controller.fragment.requireView()) {
            findViewById<LinearLayout>(R.id.spinners).translationY = normalize(
                    this@DisplayFullAnimatorListener.valueAnimator.animatedFraction,
                    startSpinnersTranslationY,
                    endSpinnersTranslationY)
            val animatedValue = this@DisplayFullAnimatorListener.valueAnimator.animatedValue as Float
            findViewById<View>(R.id.expandable).layoutParams.height =
                    Math.max(controller.lastEditorHeight - animatedValue - controller.lastAddHeight, 0f).toInt()
            findViewById<View>(R.id.expandable).requestLayout()
            // Unlike the flat and hide variants, no add-height share is subtracted here.
            findViewById<LinearLayout>(R.id.editorLayout).translationY = animatedValue
        }
    }
}
