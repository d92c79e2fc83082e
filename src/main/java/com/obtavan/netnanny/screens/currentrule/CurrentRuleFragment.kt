/*
 * Shows a child profile's current rule: a title, a subtitle and two warning cards, one for devices
 * out of contact and one for disabled devices. It also builds a sheet where the parent picks one
 * of four options: run the schedule, enable internet, disable internet or pause the device. The
 * presenter comes from PresenterInjector, keyed by two string arguments, and pushes state into the
 * view through the set methods; clicks are forwarded back to it. displayRuleDialog builds the
 * sheet, records each option's starting checked state in its tag and hands the sheet to
 * mainPresenter. The select methods later find the displayed sheet through the activity's
 * customDialogRoot view and keep a single option checked.
 */
package com.obtavan.netnanny.screens.currentrule

import android.content.Context
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat

import com.obtavan.netnanny.core.model.ModeKind
import com.obtavan.netnanny.core.model.RuleReason
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.core.model.currentMode
import com.obtavan.netnanny.core.model.hasCreatedSchedule
import com.obtavan.netnanny.core.model.screenTimeAvailable
import com.obtavan.netnanny.core.model.toModeKind
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.visible

import kotlinx.android.synthetic.main.fragment_current_rule.view.*
import kotlinx.android.synthetic.main.include_rule_sheet.view.*

import ru.escapetech.zift.parent.R

class CurrentRuleFragment: BaseFragment<CurrentRuleContract.Presenter>(), CurrentRuleContract.View {

    override val layoutResource: Int = R.layout.fragment_current_rule

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The int argument is applied as a theme over the fragment's context, and the inflater is
        // cloned with it, so the layout is styled by whoever created the fragment;
        // requireArguments throws if no arguments were supplied.
        val contextThemeWrapper: Context = ContextThemeWrapper(requireContext(), requireArguments().getInt("EXTRA_INT"))
        val localInflater = inflater.cloneInContext(contextThemeWrapper)
        return localInflater.inflate(layoutResource, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both warning cards report to the same presenter callback, so the presenter cannot tell
        // which card was tapped.
        requireView().roundFrame.setOnClickListener { presenter?.onMoreClicked() }
        requireView().exclamationBlock.setOnClickListener { presenter?.onExclamationBlockClicked() }
        requireView().exclamationBlock2.setOnClickListener { presenter?.onExclamationBlockClicked() }
    }

    override fun askPresenter() {
        // Either string may be null, because getString returns null for a missing key; the pair is
        // passed on unchecked.
        PresenterInjector.getInstance().injectPresenter(
            this,
            requireArguments().getString("EXTRA_STRING") to requireArguments().getString("EXTRA_STRING_2")
        )
    }

    /**
     * The card shows only when both counts are positive. It switches to the "all devices" text and
     * the carnation/white palette only when every device is out of contact. For example, 2 of 5
     * gives the yellow card with the "at least one" text, while 5 of 5 gives carnation with white
     * text.
     */
    override fun setSyncOutDevices(syncOutCount: Int, allCount: Int) {
        visible(requireView().exclamationBlock, allCount > 0 && syncOutCount > 0)
        // takeIf yields the count or null, and let never returns null, so the elvis branch runs
        // exactly when the counts differ.
        requireView().exclamationText.text = syncOutCount.takeIf {
            it == allCount // all are gone
        }?.let {
            getString(R.string.all_devices_are_out_of_contact)
        } ?: run {
            getString(R.string.at_least_one_device)
        }

        requireView().exclamationBlock.setCardBackgroundColor(ContextCompat.getColor(requireContext(), syncOutCount.takeIf {
            it != allCount
        }?.let {
            R.color.lighting_yellow
        } ?: run {
            R.color.carnation
        }))
        requireView().exclamationText.setTextColor(ContextCompat.getColor(requireContext(), syncOutCount.takeIf {
            it != allCount
        }?.let {
            R.color.soft_black
        } ?: run {
            R.color.white
        }))
    }

    /**
     * Uses the same rules and palette as setSyncOutDevices, applied to the second warning card: 1
     * of 3 disabled gives yellow, and 3 of 3 gives carnation with the "all devices" message.
     */
    override fun setDisabledDevices(disabled: Int, allCount: Int) {
        visible(requireView().exclamationBlock2, disabled > 0 && allCount > 0)
        requireView().exclamationText2.text = disabled.takeIf {
            it == allCount
        }?.let {
            getString(R.string.net_nanny_has_been_disabled_on_all_devices)
        } ?: run {
            getString(R.string.net_nanny_has_been_disabled_on_at_least_one_device)
        }

        requireView().exclamationBlock2.setCardBackgroundColor(ContextCompat.getColor(requireContext(), disabled.takeIf {
            it != allCount
        }?.let {
            R.color.lighting_yellow
        } ?: run {
            R.color.carnation
        }))
        requireView().exclamationText2.setTextColor(ContextCompat.getColor(requireContext(), disabled.takeIf {
            it != allCount
        }?.let {
            R.color.soft_black
        } ?: run {
            R.color.white
        }))
    }

    override fun setSemitransparent(value: Boolean) {
        // Uses the nullable view, so a call made before the view exists or after it is destroyed
        // is ignored; the other setters use requireView and would throw instead.
        view?.alpha = if (value) 0.5f else 1f
    }

    override fun setRuleTitle(value: String?) {
        // A null title clears the text and also hides the view, so no empty gap is left in the
        // layout.
        requireView().ruleTitle.text = value
        visible(requireView().ruleTitle, value != null)
    }

    override fun setRuleSubtitle(value: String?) {
        requireView().ruleSubtitle.text = value
        visible(requireView().ruleSubtitle, value != null)
    }

    /**
     * Builds the whole rule sheet in one pass: every view is first made visible, then the checked
     * state is derived from the child, and finally views are hidden according to the mode.
     */
    override fun displayRuleDialog(child: User, mode: CurrentRuleContract.Mode) {
        @Suppress("NAME_SHADOWING")
        val mode = when (mode) {
            CurrentRuleContract.Mode.AFTER_EDIT_SCHEDULE -> {
                if (!child.hasCreatedSchedule()) {
                    CurrentRuleContract.Mode.DEFAULT
                } else mode
            }
            else -> mode
        }
        // The sheet is inflated without a parent, so its layout params are not resolved here.
        val dialogContainer = LayoutInflater.from(context).inflate(R.layout.include_rule_sheet, null, false).apply {
            ok.setOnClickListener { presenter?.onOkRuleClicked() }
            cancel.setOnClickListener { presenter?.onCancelRuleClicked() }
            runSchedule.setOnClickListener {
                // The tag holds pauseDevice's starting checked state, which is set further down
                // before any click can happen. Choosing any option therefore brings back Cancel,
                // unless the sheet opened with pause selected. The cast throws if the tag was
                // never set.
                visible(cancel, !(pauseDeviceCheckbox.tag as Boolean))
                presenter?.onRunScheduleSelected()
            }
            enableInternet.setOnClickListener {
                visible(cancel, !(pauseDeviceCheckbox.tag as Boolean))
                presenter?.onEnableInternetSelected()
            }
            disableInternet.setOnClickListener {
                visible(cancel, !(pauseDeviceCheckbox.tag as Boolean))
                presenter?.onDisableInternetSelected()
            }
            pauseDevice.setOnClickListener {
                visible(cancel, !(pauseDeviceCheckbox.tag as Boolean))
                presenter?.onPauseDeviceSelected()
            }
            editSchedule.setOnClickListener { presenter?.onEditScheduleClicked() }
            adjustScreenTime.setOnClickListener { presenter?.onAdjustScreenTimeClicked() }
            editScheduleAsButton.setOnClickListener { presenter?.onEditScheduleClicked() }
            adjustScreenTimeAsButton.setOnClickListener { presenter?.onAdjustScreenTimeClicked() }

            // Everything is reset to visible first, so the mode branch below only has to hide
            // views.
            listOf(
                ok, cancel, title, subtitle,
                exhaustedBlock, adjustScreenTime, editSchedule, runSchedule, otherBlock, adjustScreenTimeAsButton, editScheduleAsButton
            ).forEach { visible(it, true) }

            listOf(ignore_schedule_1, ignore_schedule_2, ignore_schedule_3).forEach {
                visible(it, child.hasCreatedSchedule())
            }

            title.text = getString(R.string.for_this_nen_nanny_profile_i_want_to)
            editSchedule.text = getString(R.string.edit_schedule)
            editScheduleAsButton.text = getString(R.string.edit_schedule)

            // Null when the child has no current mode, in which case neither override checkbox can
            // match.
            val kind = child.currentMode()?.name?.toModeKind()

            // A schedule reason checks only runSchedule. An override reason checks the box that
            // matches the mode kind: standard or no-restrictions maps to enable, no-internet to
            // disable, and pause-device to pause. Any other reason leaves all four unchecked.
            runSchedule.isChecked = child.currentRule?.reason == RuleReason.SCHEDULE.string
            enableInternetCheckbox.isChecked = child.currentRule?.reason == RuleReason.OVERRIDE.string && (
                    kind == ModeKind.STANDARD ||
                    kind == ModeKind.NO_RESTRICTIONS
            )
            disableInternetCheckbox.isChecked = child.currentRule?.reason == RuleReason.OVERRIDE.string && (
                    kind == ModeKind.NO_INTERNET
            )
            pauseDeviceCheckbox.isChecked = child.currentRule?.reason == RuleReason.OVERRIDE.string && (
                    kind == ModeKind.PAUSE_DEVICE
            )

            // Remember the initial state of each option
            listOf(runSchedule, enableInternetCheckbox, disableInternetCheckbox, pauseDeviceCheckbox).forEach {
                it.tag = it.isChecked
            }

            // Each branch below hides Cancel, so it first appears through the option click
            // handlers above. A mode not listed here keeps every view visible.
            when (mode) {
                CurrentRuleContract.Mode.DEFAULT -> {
                    // Four layouts follow from whether the child has a schedule and whether screen
                    // time remains. With time left, the inline links are shown. When time is
                    // exhausted, the title changes to the exhausted text and the button forms are
                    // shown.
                    if (child.hasCreatedSchedule()) {
                        if (child.screenTimeAvailable()) {
                            visible(editScheduleAsButton, false)
                            visible(adjustScreenTimeAsButton, false)
                            visible(exhaustedBlock, false)
                            visible(cancel, false)
                        } else {
                            visible(editSchedule, false)
                            visible(adjustScreenTime, false)
                            title.text = this@CurrentRuleFragment.context?.getString(R.string.screen_time_exhausted) + "!"
                            visible(runSchedule, false)
                            visible(otherBlock, false)
                            // In this branch hasCreatedSchedule is already known to be true, so
                            // the schedule button stays visible.
                            visible(editScheduleAsButton, child.hasCreatedSchedule())
                            visible(cancel, false)
                        }
                    } else {
                        // Without a schedule, the edit links are relabelled to create one, and
                        // runSchedule is hidden because there is nothing to run.
                        if (child.screenTimeAvailable()) {
                            visible(editScheduleAsButton, false)
                            visible(adjustScreenTimeAsButton, false)
                            visible(exhaustedBlock, false)
                            visible(runSchedule, false)
                            editSchedule.text = this@CurrentRuleFragment.context?.getString(R.string.create_a_schedule)
                            editScheduleAsButton.text = this@CurrentRuleFragment.context?.getString(R.string.create_a_schedule)
                            visible(cancel, false)
                        } else {
                            visible(editSchedule, false)
                            visible(adjustScreenTime, false)
                            title.text = this@CurrentRuleFragment.context?.getString(R.string.screen_time_exhausted) + "!"
                            visible(runSchedule, false)
                            visible(otherBlock, false)
                            // The child has no schedule here, so this hides the button as well,
                            // leaving only adjustScreenTimeAsButton as the way forward.
                            visible(editScheduleAsButton, child.hasCreatedSchedule())
                            visible(cancel, false)
                        }
                    }
                }
                // After adjusting screen time, the inline edit and adjust links are hidden, so the
                // sheet offers only the rule choice.
                CurrentRuleContract.Mode.AFTER_ADJUST_SCREEN_TIME -> {
                    visible(editSchedule, false)
                    visible(adjustScreenTime, false)
                    if (child.screenTimeAvailable()) {
                        if (!child.hasCreatedSchedule()) {
                            visible(runSchedule, false)
                        }
                        visible(exhaustedBlock, false)
                        visible(subtitle, false)
                        visible(editScheduleAsButton, false)
                        visible(cancel, false)
                    } else {
                        title.text = this@CurrentRuleFragment.context?.getString(R.string.screen_time_exhausted) + "!"
                        visible(runSchedule, false)
                        visible(editScheduleAsButton, false)
                        visible(subtitle, false)
                        visible(otherBlock, false)
                        visible(cancel, false)
                    }
                }
                // This branch is reached only with a schedule, as ensured by the remapping at the
                // top, so runSchedule stays visible while time remains.
                CurrentRuleContract.Mode.AFTER_EDIT_SCHEDULE -> {
                    visible(editSchedule, false)
                    visible(adjustScreenTime, false)
                    if (child.screenTimeAvailable()) {
                        visible(exhaustedBlock, false)
                        visible(subtitle, false)
                        visible(editScheduleAsButton, false)
                        visible(cancel, false)
                    } else {
                        title.text = this@CurrentRuleFragment.context?.getString(R.string.screen_time_exhausted) + "!"
                        visible(runSchedule, false)
                        visible(editScheduleAsButton, false)
                        visible(subtitle, false)
                        visible(otherBlock, false)
                        visible(cancel, false)
                    }
                }
                else -> {}
            }
        }

        // The presenter presents the sheet. No reference to dialogContainer is kept; later updates
        // find it by view id.
        mainPresenter?.doCustomDialog(dialogContainer)
    }

    /**
     * Does nothing if the sheet is not currently attached under customDialogRoot. Otherwise it
     * clears all four options and checks one, which makes them behave as a single choice; the tags
     * keep their starting values.
     */
    override fun selectRunSchedule() {
        activity?.findViewById<View>(com.contentwatch.ghoti.cp2.parent.R.id.customDialogRoot)?.apply {
            listOf(runSchedule, enableInternetCheckbox, disableInternetCheckbox, pauseDeviceCheckbox).forEach {
                it.isChecked = false
            }
            runSchedule.isChecked = true
        }
    }

    /**
     * Same single-choice update as selectRunSchedule, leaving only enableInternetCheckbox checked.
     */
    override fun selectEnableInternet() {
        activity?.findViewById<View>(com.contentwatch.ghoti.cp2.parent.R.id.customDialogRoot)?.apply {
            listOf(runSchedule, enableInternetCheckbox, disableInternetCheckbox, pauseDeviceCheckbox).forEach {
                it.isChecked = false
            }
            enableInternetCheckbox.isChecked = true
        }
    }

    /**
     * Same single-choice update, leaving only disableInternetCheckbox checked.
     */
    override fun selectDisableInternet() {
        activity?.findViewById<View>(com.contentwatch.ghoti.cp2.parent.R.id.customDialogRoot)?.apply {
            listOf(runSchedule, enableInternetCheckbox, disableInternetCheckbox, pauseDeviceCheckbox).forEach {
                it.isChecked = false
            }
            disableInternetCheckbox.isChecked = true
        }
    }

    /**
     * Same single-choice update, leaving only pauseDeviceCheckbox checked. This does not change
     * the tag that the click handlers read to decide whether Cancel is shown.
     */
    override fun selectPauseDevise() {
        activity?.findViewById<View>(com.contentwatch.ghoti.cp2.parent.R.id.customDialogRoot)?.apply {
            listOf(runSchedule, enableInternetCheckbox, disableInternetCheckbox, pauseDeviceCheckbox).forEach {
                it.isChecked = false
            }
            pauseDeviceCheckbox.isChecked = true
        }
    }
}
