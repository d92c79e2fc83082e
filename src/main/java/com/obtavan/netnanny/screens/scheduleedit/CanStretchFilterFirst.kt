/*
 * Exposes the fragment's filterAllNonStandardTimeBlockView check as a (View) -> Boolean predicate,
 * evaluated with the controller's fragment as receiver.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.view.View

internal class CanStretchFilterFirst(
        private val controller: ScheduleEditFragment.TimeBlocksTouchController,
        private val rootView: View,
        private val x: Float,
        private val y: Float
) : (View) -> Boolean {
    override fun invoke(v: View): Boolean =
            with(controller.fragment) {
                filterAllNonStandardTimeBlockView(v)
            }
}
