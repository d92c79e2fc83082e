/*
 * Turns keypad presses into a four-digit HHMM buffer that fills from the right, like a calculator
 * display. Each press or backspace reports the new hours and minutes to onValueChangeListener.
 */
package com.obtavan.netnanny.screens.timelimitweekly

class InputInterpreter(initialTime: Int) {
    private val digits: Array<Int> = Array(4) { 0 }
    var onValueChangeListener: ((Int, Int) -> Unit)? = null

    /**
     * For example, 135 minutes gives 2 h 15 min, stored as digits 0, 2, 1, 5.
     */
    init {
        val hh = initialTime / 60
        val mm = initialTime % 60
        digits[0] = hh / 10 % 10
        digits[1] = hh % 10
        digits[2] = mm / 10 % 10
        digits[3] = mm % 10
    }

    /**
     * Call when user click on UI number
     */
    fun onNumClicked(digit: Int) {
        // From 0215, pressing 7 gives 2157, reported as 21 h 57 min; minutes are not clamped to
        // 59.
        for (i in 1..3) digits[i-1] = digits[i]
        digits[3] = digit
        invalidate()
    }

    /**
     * Call when user click on UI Backspace
     */
    fun onBackspaceClicked() {
        for (i in 3 downTo 1) digits[i] = digits[i-1]
        digits[0] = 0
        invalidate()
    }

    fun digitsToMinutes(): Int {
        val time = digitsToTime()
        return time.first * 60 + time.second
    }

    private fun invalidate() {
        val time = digitsToTime()
        onValueChangeListener?.invoke(time.first, time.second)
    }

    private fun digitsToTime(): Pair<Int, Int> {
        return digits[0] * 10 + digits[1] to digits[2] * 10 + digits[3]
    }
}
