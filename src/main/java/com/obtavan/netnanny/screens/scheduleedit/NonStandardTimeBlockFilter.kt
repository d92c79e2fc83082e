/*
 * True for views tagged with a time block whose mode kind is set and is not standard. Untagged
 * views, a null kind and the standard kind all give false.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.view.View
import com.obtavan.netnanny.core.model.ModeKind

internal object NonStandardTimeBlockFilter : (View) -> Boolean {
    override fun invoke(v: View) = (v.tag as? ScheduleEditContract.TimeBlock)?.run { modeKind != null && modeKind != ModeKind.STANDARD } == true
}
