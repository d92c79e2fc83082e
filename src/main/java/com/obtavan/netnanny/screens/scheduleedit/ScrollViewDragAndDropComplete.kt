/*
 * Completion callback that first places the stretch indicators around the controller's current
 * view, then finishes the drag-and-drop on the controller.
 */
package com.obtavan.netnanny.screens.scheduleedit

internal class ScrollViewDragAndDropComplete(
    private val controller: ScheduleEditFragment.TimeBlocksTouchController,
) : () -> Unit {

    override fun invoke() {
        controller.fragment.locateStretchIndicators(controller.currentView)
        controller.dragAndDropFullComplete()
    }
}
