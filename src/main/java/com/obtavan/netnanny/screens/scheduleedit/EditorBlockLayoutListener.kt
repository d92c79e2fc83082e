/*
 * On every global layout, it records the current heights of the scroll view, editor layout and add
 * layout on the controller, where the animator listeners read them. The first time the editor has
 * a nonzero height, it collapses the expandable view, pushes the editor down by its own height and
 * marks the controller initialized. A change in scroll height recenters the scroll, and each pass
 * ends by notifying the time-blocks touch controller.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ScrollView
import ru.escapetech.zift.parent.R

internal class EditorBlockLayoutListener(
        private val controller: ScheduleEditFragment.EditorBlockController
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // When the fragment has no view, nothing is recorded or notified.
        controller.fragment.view?.let { view ->
            val lastScrollHeight = controller.lastScrollHeight
            val scrollHeight = view.findViewById<ScrollView>(R.id.scheduleScroll).height
            val editorHeight = view.findViewById<LinearLayout>(R.id.editorLayout).height
            val addHeight = view.findViewById<LinearLayout>(R.id.addLayout).height
            controller.lastScrollHeight = scrollHeight
            controller.lastEditorHeight = editorHeight
            controller.lastAddHeight = addHeight
            if (!controller.initialized && editorHeight > 0) {
                view.findViewById<View>(R.id.expandable).layoutParams.height = 0
                view.findViewById<View>(R.id.expandable).requestLayout()
                view.findViewById<LinearLayout>(R.id.editorLayout).translationY = editorHeight.toFloat()
                controller.initialized = true
            }
            if (lastScrollHeight != scrollHeight) {
                controller.scrollToCenterY()
            }
            controller.fragment.timeBlocksTouchController.onLayoutUpdated()
        }
    }
}
