/*
 * True only for views tagged with a time block of the standard mode kind. Any other tag, or no
 * tag, gives false.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.view.View
import com.obtavan.netnanny.core.model.ModeKind

internal object HasStandardMode : (View) -> Boolean {
    override fun invoke(v: View) = (v.tag as? ScheduleEditContract.TimeBlock)?.modeKind == ModeKind.STANDARD
}
