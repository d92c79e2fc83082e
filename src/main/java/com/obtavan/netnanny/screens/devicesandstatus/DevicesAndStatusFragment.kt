/*
 * Shows the user's devices in a list, with a header for choosing a primary device and a footer
 * link for managing installs. onViewCreated inflates the header into the root view and the footer
 * into footerRoot, and sends their clicks to the presenter. It pushes the list down below the
 * header and moves it again when window insets arrive. The presenter comes from askPresenter and
 * calls back into showPrimaryDevice and displayDevicesMenu. The inner adapter binds each device
 * row, and later status checks overwrite the text that earlier ones wrote.
 */
package com.obtavan.netnanny.screens.devicesandstatus

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat

import com.obtavan.netnanny.core.getPassedTimeRelativeServer
import com.obtavan.netnanny.core.getPassedTimeRelativeServerFormattedString
import com.obtavan.netnanny.core.model.ModeKind
import com.obtavan.netnanny.core.model.UserDevice
import com.obtavan.netnanny.core.model.getPlatformIcon
import com.obtavan.netnanny.core.model.isPrimary
import com.obtavan.netnanny.core.model.isSyncedWithCurrentUserMode
import com.obtavan.netnanny.core.model.kind
import com.obtavan.netnanny.core.model.mode
import com.obtavan.netnanny.core.model.toModeKind
import com.obtavan.netnanny.screens.dp
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.list.ListFragment
import com.obtavan.netnanny.screens.visible
import com.obtavan.netnanny.screens.widgets.CustomActionBar

import io.realm.OrderedRealmCollection

import ru.escapetech.zift.parent.R

import java.util.Locale

class DevicesAndStatusFragment : ListFragment<UserDevice>(), DevicesAndStatusContract.View {

    override val emptyImage = R.drawable.ic_empty_devices
    override val emptyText = R.string.there_are_currently_no_devices
    override val emptyButtonText: Int? = null
    override val isTimeDecorated = false

    /**
     * The cast runs on every access, so it throws ClassCastException if the injected presenter
     * does not implement the devices contract.
     */
    private val devicesPresenter: DevicesAndStatusContract.Presenter
        get() = presenter as DevicesAndStatusContract.Presenter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The header is attached to the fragment's root view, which must be a ViewGroup, after the
        // base layout is already in place.
        LayoutInflater.from(activity).inflate(
                R.layout.include_devices_and_device_status_header,
                view as ViewGroup,
                true
        )

        // footerRoot must already exist in the layout from the base class, or
        // requireView().findViewById fails here.
        LayoutInflater.from(activity).inflate(
                R.layout.include_manage_installs,
                requireView().findViewById<FrameLayout>(R.id.footerRoot),
                true
        )

        view.findViewById<View>(R.id.manageInstalls).setOnClickListener {
            devicesPresenter.onManageInstallsClicked()
        }

        requireView().findViewById<CustomActionBar>(R.id.customActionBar).setOnLeftClicked {
            mainPresenter?.onBackPressed()
        }

        requireView().findViewById<LinearLayout>(R.id.selectPrimaryDeviceRoot).setOnClickListener {
            devicesPresenter.onSelectPrimaryDeviceClicked()
        }

        // Sets the starting offset that keeps the list below the 96dp header before any insets are
        // known.
        requireView().findViewById<LinearLayout>(R.id.listRoot).layoutParams.apply {
            this as FrameLayout.LayoutParams
            topMargin = requireContext().dp(96f).toInt()
        }

        // When insets arrive, the tagged view is padded by the top inset and the same inset is
        // added to the list margin, so the header and the list move down together. The insets are
        // returned as they are, not consumed.
        view.setOnApplyWindowInsetsListener { _, insets ->
            view.findViewWithTag<View>("topInsetConsumer")?.let {
                it.setPadding(0, insets.systemWindowInsetTop, 0, 0)
            }

            requireView().findViewById<LinearLayout>(R.id.listRoot).layoutParams.apply {
                this as FrameLayout.LayoutParams
                topMargin = requireContext().dp(96f).toInt() + insets.systemWindowInsetTop
            }

            insets
        }
    }

    override fun askPresenter() {
        // requireArguments throws if the fragment has no arguments, so callers must supply them,
        // with the string under "EXTRA_STRING".
        PresenterInjector.getInstance().injectPresenter(this, requireArguments().getString("EXTRA_STRING"))
    }

    /**
     * The primary-device header is hidden whenever the empty view is shown.
     */
    override fun showEmptyView(value: Boolean) {
        super.showEmptyView(value)

        requireView().findViewById<LinearLayout>(R.id.selectPrimaryDeviceRoot).visible(value.not())
    }

    override fun getAdapter(data: OrderedRealmCollection<UserDevice>): DevicesAdapter {
        return DevicesAdapter(data)
    }

    /**
     * Passing null hides the header row and clears its text.
     */
    override fun showPrimaryDevice(userDevice: UserDevice?) {
        requireView().findViewById<LinearLayout>(R.id.selectPrimaryDeviceRoot).visible(userDevice != null)
        requireView().findViewById<TextView>(R.id.primaryDeviceTextView).text = userDevice?.name
    }

    /**
     * Each menu item's id is the device's index, so a click maps back through
     * devices[item.itemId]. For example, the third device gets id 2.
     */
    override fun displayDevicesMenu(devices: List<UserDevice>) {
        PopupMenu(
                ContextThemeWrapper(requireActivity(), R.style.Widget_MaterialComponents_PopupMenu_NarrowPopupMenuStyle),
                requireView().findViewById<TextView>(R.id.primaryDeviceTextView)
        ).apply {
            devices.forEachIndexed { index, userDevice ->
                menu.add(0, index, 0, userDevice.name)
            }

            setOnMenuItemClickListener { item ->
                devicesPresenter.onPrimaryDeviceChanged(devices[item.itemId])
                // Returning true marks the click as handled.
                true
            }

            show()
        }
    }

    protected inner class DevicesAdapter(data: OrderedRealmCollection<UserDevice>) : ListAdapter(data) {

        override val itemLayout = R.layout.item_device

        /**
         * Colors are resolved once per adapter, not on each bind.
         */
        private val greenColor = ContextCompat.getColor(requireContext(), R.color.green)
        private val redColor = ContextCompat.getColor(requireContext(), R.color.red)

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = getItem(position)

            holder.root.findViewById<TextView>(R.id.deviceTitleTextView).text = item?.name
            // The exclamation shows for a null item or an unsynced one. INVISIBLE keeps its space
            // so the row layout does not shift.
            holder.root.findViewById<ImageView>(R.id.exclamation).visibility = if (item?.isSyncedWithCurrentUserMode == true) View.INVISIBLE else View.VISIBLE

            if (item != null) {
                holder.root.findViewById<ImageView>(R.id.typeImageView).setImageResource(item.getPlatformIcon(false))
            } else {
                // A null item clears any icon left over from a recycled row.
                holder.root.findViewById<ImageView>(R.id.typeImageView).setImageBitmap(null)
            }

            holder.root.findViewById<TextView>(R.id.primaryTextView).visible(item?.isPrimary == true)
            holder.root.findViewById<TextView>(R.id.locationHint).visible(item?.isPrimary == true)

            holder.root.findViewById<TextView>(R.id.lastSeenTextView).visible(item?.lastSeen != null)
            holder.root.findViewById<TextView>(R.id.modeTextView).visible(item?.mode() != null)

            // Under 300,000 ms (5 minutes) a fixed string is used. Otherwise the formatted
            // relative time is lowercased in the default locale.
            item?.lastSeen?.let { lastSeen ->
                // seen within the last 5 minutes
                if (lastSeen.time.getPassedTimeRelativeServer() < 300_000) {
                    holder.root.findViewById<TextView>(R.id.lastSeenTextView).text =
                            getString(R.string.seen_within_last_5_minutes)
                } else {
                    holder.root.findViewById<TextView>(R.id.lastSeenTextView).text =
                            getString(
                                    R.string.last_seen_format,
                                    lastSeen.time.getPassedTimeRelativeServerFormattedString(false, false)
                                            .lowercase(Locale.getDefault())
                            )
                }
            }

            // Builds "active rule" plus the mode kind's label, green for the default mode and red
            // for any other.
            item?.mode()?.let { mode ->
                val spannable = SpannableStringBuilder(getString(R.string.active_rule))
                        .append(" ")
                val color = if (mode.isDefault) greenColor else redColor
                spannable.append(getString(mode.kind().defaultResId), ForegroundColorSpan(color), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                holder.root.findViewById<TextView>(R.id.modeTextView).text = spannable
            }

            // out of contact for more than 8 hours
            if ((item?.lastSeen?.time?.getPassedTimeRelativeServer() ?: 0L) / 1000f / 3600 > 8) {
                val spannable = SpannableStringBuilder()
                spannable.append(getString(R.string.warning)).append(": ")
                spannable.append(getString(R.string.device_out_of_contact), ForegroundColorSpan(redColor),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                holder.root.findViewById<TextView>(R.id.modeTextView).text = spannable
            }

            // out of contact for more than 24 hours
            if ((item?.lastSeen?.time?.getPassedTimeRelativeServer() ?: 0L) / 1000f / 3600 > 24) {
                val spannable = SpannableStringBuilder()
                spannable.append(getString(R.string.net_nanny_might_be_removed_or_disabled), ForegroundColorSpan(redColor),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                holder.root.findViewById<TextView>(R.id.modeTextView).text = spannable
            }

            // This check runs last, so for a device in no-restrictions mode its warning replaces
            // any out-of-contact text.
            if (item?.mode()?.toModeKind() == ModeKind.NO_RESTRICTIONS) {
                val spannable = SpannableStringBuilder()
                spannable.append(getString(R.string.warning)).append(": ")
                spannable.append(getString(R.string.device_is_set_to_no_restrictions), ForegroundColorSpan(redColor),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                holder.root.findViewById<TextView>(R.id.modeTextView).text = spannable
            }
        }
    }
}
