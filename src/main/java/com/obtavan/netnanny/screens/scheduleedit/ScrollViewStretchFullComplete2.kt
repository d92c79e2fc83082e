/*
 * Parameterless callback that forwards each call to the controller's stretchFullComplete.
 */
package com.obtavan.netnanny.screens.scheduleedit

private class ScrollViewStretchFullComplete2(
    private val controller: ScheduleEditFragment.TimeBlocksTouchController,
) : () -> Unit {
    override fun invoke() {
        controller.stretchFullComplete()
    }
}
