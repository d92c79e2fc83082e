/*
 * Adapts the fragment's filterAllNonStandardTimeBlockView predicate into a standalone view filter
 * that delegates every call to it.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.view.View

internal class NonStandardBlockViewFilter(
    private val controller: ScheduleEditFragment.TimeBlocksTouchController,
) : (View) -> Boolean {

    override fun invoke(view: View) = controller.fragment.filterAllNonStandardTimeBlockView.invoke(view)
}
