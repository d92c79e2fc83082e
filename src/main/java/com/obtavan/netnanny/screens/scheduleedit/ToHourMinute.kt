/*
 * Splits seconds into whole hours and the remaining whole minutes, dropping leftover seconds; for
 * example, 3725 gives (1, 2).
 */
package com.obtavan.netnanny.screens.scheduleedit

internal object ToHourMinute : (Int) -> Pair<Int, Int> {
    override fun invoke(seconds: Int) = let {
        val hours = seconds / 3600
        val minutes = (seconds - hours * 3600) / 60
        Pair(hours, minutes)
    }
}
