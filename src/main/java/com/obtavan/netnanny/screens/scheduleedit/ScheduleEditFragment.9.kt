package com.obtavan.netnanny.screens.scheduleedit

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.obtavan.netnanny.screens.base.BaseActivity
import com.obtavan.netnanny.screens.base.BaseFragment
import kotlin.math.max
import kotlin.math.min
import ru.escapetech.zift.parent.R

class ScheduleEditFragment : BaseFragment<ScheduleEditContract.Presenter>(), ScheduleEditContract.View {

    internal var stretchView: View? = null

    internal inner class TimeBlocksTouchController {
        /**
         * Edge trigger zone and top scroll step are fixed in dp so the feel is the same on every
         * screen density; requireContext() needs the fragment to be attached when this controller
         * is built.
         */
        private val distanceToEdgeWhenScrollBegins: Float = BaseActivity.dpToPx(requireContext(), 60)
        private val maxScrollPerFrame: Float = BaseActivity.dpToPx(requireContext(), 10)

        private var scrollRunnable: Runnable? = null
        private var stretchNeighborView: View? = null
        private var stretchBounds: Pair<Float, Float>?=null
        private var flingVelocity = 0

        internal var stretchStartPos: Pair<Float, Float> = Pair(0f, 0f)

        /**
         * Auto-scrolls the schedule while a time block is stretched near the top or bottom of the
         * visible area, moving the stretched edge with the content and reposting itself until a
         * bound or the scroll end is reached.
         */
        private inner class ScrollWhenStretchRunnable(
                val scrollToBottom: Boolean, val top: Boolean) : Runnable {

            override fun run() {

                // Stops the repost chain once stretching has ended or no bounds were set for this
                // drag.
                if (stretchView == null || !stretching || stretchBounds == null) return

                // The dragged edge's position relative to the visible top of the scroll view: the
                // block's top when stretching its top, otherwise its bottom.
                val bottomOrTopDistanceToScrollEdge = if (top)
                    stretchView!!.y - view!!.findViewById<ScrollView>(R.id.scheduleScroll).scrollY
                else
                    stretchView!!.y + stretchView!!.height - view!!.findViewById<ScrollView>(R.id.scheduleScroll).scrollY

                // Distance the edge has moved into the 60 dp zone at the bottom (scrolling down)
                // or at the top (scrolling up); both are positive when inside the zone.
                val dif: Float = if (scrollToBottom)
                    bottomOrTopDistanceToScrollEdge - (view!!.findViewById<ScrollView>(R.id.scheduleScroll).height - distanceToEdgeWhenScrollBegins)
                else
                    distanceToEdgeWhenScrollBegins - bottomOrTopDistanceToScrollEdge

                // How deep the dragged edge sits inside the trigger zone, scaled so the zone's
                // outer limit is 0 and the scroll view's edge is 1; a negative value means the
                // edge is outside the zone and nothing scrolls this pass.
                val mul = dif / distanceToEdgeWhenScrollBegins
                var canScrollVertically = true

                if (mul >= 0) {
                    val scrollDistance = maxScrollPerFrame * mul

                    val beferePoss = Pair(stretchView!!.y, stretchView!!.y + stretchView!!.height)
                    // speed in pixels per second: the runnable is posted again every 20 ms
                    flingVelocity =  (50 * maxScrollPerFrame * mul).toInt()
                    if (scrollToBottom) {
                        flingVelocity = -flingVelocity
                        view!!.findViewById<ScrollView>(R.id.scheduleScroll).scrollY = min(
                                view!!.findViewById<ScrollView>(R.id.scheduleScroll).scrollY + scrollDistance.toInt(),
                                view!!.findViewById<FrameLayout>(R.id.schedule).height
                        )
                        if (top) {

                            // Moves the edge by the same amount the content scrolled but never
                            // past the upper bound; reaching the bound ends the auto-scroll.
                            setNewPositionWhenStretch(min(stretchView!!.top + scrollDistance, stretchBounds!!.second), true)

                            if (stretchView!!.top == stretchBounds!!.second.toInt()) {
                                canScrollVertically = false
                            }
                            // Shifts the stored start of the drag by how far the edge actually
                            // moved, so the finger's next move is measured from the new position.
                            val delta = stretchView!!.top - beferePoss.first
                            stretchStartPos = stretchStartPos.copy(first = stretchStartPos.first + delta)
                        } else {

                            setNewPositionWhenStretch(min(stretchView!!.bottom + scrollDistance, stretchBounds!!.second), false)

                            if (stretchView!!.bottom == stretchBounds!!.second.toInt()) {
                                canScrollVertically = false
                            }
                            //обновляем координаты начала, для этого нам надо понять, насколько растянулось окно
                            val delta = stretchView!!.bottom - beferePoss.second
                            stretchStartPos = stretchStartPos.copy(second = stretchStartPos.second + delta)
                        }
                    } else {
                        view!!.findViewById<ScrollView>(R.id.scheduleScroll).scrollY = min(
                                view!!.findViewById<ScrollView>(R.id.scheduleScroll).scrollY - scrollDistance.toInt(),
                                view!!.findViewById<FrameLayout>(R.id.schedule).height
                        )
                        if (top) {
                            // Scrolling up moves the edge down toward the lower bound, clamped so
                            // it never goes below it.
                            setNewPositionWhenStretch(max(stretchView!!.top - scrollDistance, stretchBounds!!.first), true)

                            if (stretchView!!.top == stretchBounds!!.first.toInt()) {
                                canScrollVertically =
                                        false
                            }
                            val delta = stretchView!!.top - beferePoss.first
                            stretchStartPos = stretchStartPos.copy(first = stretchStartPos.first + delta)
                        } else {
                            setNewPositionWhenStretch(max(stretchView!!.bottom - scrollDistance, stretchBounds!!.first), false)

                            if (stretchView!!.bottom == stretchBounds!!.first.toInt()) {
                                canScrollVertically = false
                            }

                            //обновляем координаты начала, для этого нам надо понять, насколько растянулось окно
                            val delta = stretchView!!.bottom - beferePoss.second
                            stretchStartPos = stretchStartPos.copy(second = stretchStartPos.second + delta)
                        }
                    }

                    // Auto-scroll also stops when the scroll view is at its very top or at its
                    // end, where the schedule height minus the viewport height is the largest
                    // scroll offset.
                    canScrollVertically = canScrollVertically &&
                            view!!.findViewById<ScrollView>(R.id.scheduleScroll).scrollY != 0
                            && view!!.findViewById<ScrollView>(R.id.scheduleScroll).scrollY !=
                            view!!.findViewById<FrameLayout>(R.id.schedule).height -
                            view!!.findViewById<ScrollView>(R.id.scheduleScroll).height

                    // The next pass is scheduled only while movement is still possible, which ends
                    // the chain at a bound or at a scroll end.
                    if (canScrollVertically) {
                        scrollRunnable = ScrollWhenStretchRunnable(scrollToBottom, top)

                        view!!.findViewById<ScrollView>(R.id.scheduleScroll).postDelayed(scrollRunnable, 20)
                        updateTextOnTimeBlockView(stretchView)
                        if (stretchNeighborView != null) {
                            updateTextOnTimeBlockView(stretchNeighborView!!)
                        }
                    }
                }

                // Indicators are repositioned on every pass, including the last, so they follow
                // the block's final edge.
                locateStretchIndicators(stretchView!!)
            }
        }
    }

    class CopyDialog : DialogFragment() {

        companion object {
            private const val KEY_DAY_OF_WEEK_INDEX = "dayOfWeekIndex"
            private const val KEY_EXCLAIM_DAYS_OF_WEEK_INDICES = "exclaimDaysOfWeekIndices"

            /**
             * Arguments are kept in the bundle so they survive the dialog being recreated; the set
             * is stored as an int array because a bundle has no set type.
             */
            fun create(dayOfWeekIndex: Int, exclaimDaysOfWeekIndices: Set<Int>): CopyDialog {
                return CopyDialog().apply {
                    arguments = Bundle().apply {
                        putInt(KEY_DAY_OF_WEEK_INDEX, dayOfWeekIndex)
                        putIntArray(KEY_EXCLAIM_DAYS_OF_WEEK_INDICES, exclaimDaysOfWeekIndices.toIntArray())
                    }
                }
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val day = requireArguments().getInt(KEY_DAY_OF_WEEK_INDEX)
            // create() always stores the array, so a dialog built without create() fails here.
            val checkedFlags =
                    requireArguments().getIntArray(KEY_EXCLAIM_DAYS_OF_WEEK_INDICES)!!.toSet()

            return AlertDialog.Builder(requireActivity(), R.style.Dialog)
                    .setView(R.layout.dialog_schedule_copy)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, null)
                    .create()
                    .also { dialog ->
                        dialog.setOnShowListener { }
                    }
        }

        /**
         * Turns the day pickers and both buttons on or off together, and blocks dismissing by an
         * outside touch while disabled; does nothing before the dialog exists.
         */
        fun setControlsEnabled(enabled: Boolean) {
            if (dialog != null) {
                (dialog as AlertDialog).let { dialog ->
                    (listOf(
                            com.contentwatch.ghoti.cp2.parent.R.id.pickerDay0,
                            com.contentwatch.ghoti.cp2.parent.R.id.pickerDay1,
                            com.contentwatch.ghoti.cp2.parent.R.id.pickerDay2,
                            com.contentwatch.ghoti.cp2.parent.R.id.pickerDay3,
                            com.contentwatch.ghoti.cp2.parent.R.id.pickerDay4,
                            com.contentwatch.ghoti.cp2.parent.R.id.pickerDay5)
                            .map { dialog.findViewById<View>(it) } + dialog.getButton(DialogInterface.BUTTON_POSITIVE) + dialog.getButton(DialogInterface.BUTTON_NEGATIVE))
                            .forEach { it?.isEnabled = enabled }
                    dialog.setCanceledOnTouchOutside(enabled)
                }
            }
        }
    }

    class ScheduleSavedDialog : DialogFragment() {

        /**
         * The presenter is held only in this field and not in arguments, so a dialog recreated by
         * the system has it null.
         */
        private var presenter: ScheduleEditContract.Presenter? = null

        companion object {

            fun create(presenter: ScheduleEditContract.Presenter?): ScheduleSavedDialog {
                return ScheduleSavedDialog().apply {
                    this.presenter = presenter
                }
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

            return AlertDialog.Builder(requireActivity())
                    .setTitle(R.string.schedule_saved)
                    .setMessage(R.string.schedule_cant_take_effect)
                    .setPositiveButton(R.string.ok, null)
                    .create()
        }
    }
}
