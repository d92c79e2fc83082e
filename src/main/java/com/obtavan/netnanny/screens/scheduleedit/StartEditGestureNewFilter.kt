/*
 * Matches views whose tag is a TimeBlock flagged new; untagged or differently tagged views give
 * false.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.view.View

private object StartEditGestureNewFilter : (View) -> Boolean {

    override fun invoke(view: View): Boolean {
        val block = view.tag as? ScheduleEditContract.TimeBlock
        return block != null && block.new
    }

}
