/*
 * Matches views tagged with a TimeBlock whose modeKind is STANDARD; a missing or foreign tag
 * yields null, which never equals STANDARD.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.view.View
import com.obtavan.netnanny.core.model.ModeKind

internal object StartEditGestureStandardFilter : (View) -> Boolean {

    override fun invoke(view: View): Boolean {
        val timeBlock = view.tag as? ScheduleEditContract.TimeBlock
        return timeBlock?.modeKind == ModeKind.STANDARD
    }

}
