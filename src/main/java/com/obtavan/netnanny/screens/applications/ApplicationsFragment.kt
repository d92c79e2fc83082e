/*
 * Shows the blockable applications of one device platform as an expandable list, with allow/block
 * toggles per row and a details panel. The presenter pushes data in through separate calls:
 * showApplications sets the rows, while settings, install records and package info are cached in
 * fields that each row reads when it binds. Each setter ignores a map equal to the one it holds;
 * otherwise it rebinds every row. The adapter is only created by the first showApplications call,
 * so maps set before that are stored and used once rows appear. Platform tabs, back and search
 * input are forwarded to the presenter.
 */
package com.obtavan.netnanny.screens.applications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obtavan.netnanny.core.model.ApplicationSetting
import com.obtavan.netnanny.core.model.BlockableApplication
import com.obtavan.netnanny.core.model.ContentAction
import com.obtavan.netnanny.core.model.DeviceApplication
import com.obtavan.netnanny.core.model.DevicePlatform
import com.obtavan.netnanny.core.model.PackageInfo
import com.obtavan.netnanny.core.model.obtainPackageId
import com.obtavan.netnanny.core.model.toDevicePlatform
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.dp
import com.obtavan.netnanny.screens.visible
import com.obtavan.netnanny.screens.widgets.AssociatedApplicationsView
import com.obtavan.netnanny.screens.widgets.CustomActionBar
import com.obtavan.netnanny.screens.widgets.PackageInfoView
import com.hendraanggrian.recyclerview.widget.ExpandableItem
import com.hendraanggrian.recyclerview.widget.ExpandableRecyclerView

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.fragment_applications.*
import kotlinx.android.synthetic.main.fragment_applications.view.*
import kotlinx.android.synthetic.main.item_application_expandable.view.*

import ru.escapetech.zift.parent.R

import java.text.DateFormat

class ApplicationsFragment : BaseFragment<ApplicationsContract.Presenter>(), ApplicationsContract.View {
    /**
     * Keyed by application id. Binding reads the action from it, and the allow/block handlers read
     * the setting id from it. While it is null, or has no entry for an app, that row shows ALLOW.
     */
    private var applicationSettings: Map<String, ApplicationSetting>? = null
    /**
     * Keyed by application id; only the install date is read, for the subtitle.
     */
    private var installedApplications: Map<String, DeviceApplication>? = null
    /**
     * Keyed by the package id from obtainPackageId, not the application id; Android rows read this
     * map and all other platforms read iosPackageInfo.
     */
    private var androidPackageInfo: Map<String, PackageInfo>? = null
    private var iosPackageInfo: Map<String, PackageInfo>? = null
    /**
     * Lazy because it needs a context. It is added only when the adapter is first created, so the
     * list never gets it twice.
     */
    private val divider by lazy {
        DividerItemDecoration(context, RecyclerView.VERTICAL).apply {
            setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.divider_with_padding)!!)
        }
    }

    override val layoutResource = R.layout.fragment_applications

    //region lifecycle

    override fun askPresenter() {
        // requireArguments throws if the fragment was created without arguments.
        PresenterInjector.getInstance().injectPresenter(this, requireArguments().getString("EXTRA_STRING"))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Back goes to mainPresenter, while the tabs go to this screen's presenter.
        view.findViewById<CustomActionBar>(R.id.customActionBar).setOnLeftClicked { mainPresenter?.onBackPressed() }
        view.findViewById<Button>(R.id.tabAndroid).setOnClickListener { presenter?.onPlatformClicked(DevicePlatform.ANDROID) }
        view.findViewById<Button>(R.id.tabIos).setOnClickListener { presenter?.onPlatformClicked(DevicePlatform.IOS) }
    }

    override fun onStart() {
        super.onStart()

        // Search text is moved to the main thread before it reaches the presenter, and the
        // subscription is held in compositeDisposable. If searchSubject is null, nothing is
        // subscribed.
        customActionBar.searchSubject?.observeOn(AndroidSchedulers.mainThread())?.subscribe { presenter?.onSearchChanged(it) }?.let { compositeDisposable.add(it) }
    }

    //endregion

    //region presenter

    override fun setCurrentPlatform(platform: DevicePlatform) {
        // Only the tab matching the platform is marked selected; any other platform leaves both
        // unselected.
        view!!.findViewById<Button>(R.id.tabAndroid).isSelected = platform == DevicePlatform.ANDROID
        view!!.findViewById<Button>(R.id.tabIos).isSelected = platform == DevicePlatform.IOS
    }

    override fun showApplications(value: List<BlockableApplication>, reset: Boolean) {
        // One-time setup on the first call; later calls reuse the adapter and only swap its data.
        if (view!!.list.adapter == null) {
            view!!.list.layoutManager = LinearLayoutManager(activity)
            view!!.list.itemAnimator = null
            // The adapter gets the same LinearLayoutManager the list uses.
            view!!.list.adapter = ApplicationsAdapter(view!!.list.layoutManager as LinearLayoutManager)
            view!!.list.addItemDecoration(divider)
        }

        // On reset the list scrolls to the top and every visible expanded row is closed.
        if (reset) {
            view!!.list.scrollToPosition(0)
            // Collapse opened items instantly, without the expand/collapse animation
            (0 until view!!.list.childCount)
                    .map { view!!.list.getChildAt(it) as ExpandableItem }
                    .filter { it.isOpened }
                    .forEach {
                        // The duration is zeroed only for this hide and then restored, so later
                        // expansions by the user still animate.
                        val duration = it.duration
                        it.duration = 0
                        it.hide()
                        it.duration = duration
                    }
        }

        (view!!.list.adapter as ApplicationsAdapter).data = value
    }

    override fun setApplicationSettings(value: Map<String, ApplicationSetting>) {
        // Map equality compares contents, so an equal map from the presenter triggers no rebind.
        if (value == applicationSettings)
            return

        applicationSettings = value
        (view!!.list.adapter as? ApplicationsAdapter)?.notifyDataSetChanged()
    }

    override fun setInstalledApplications(value: Map<String, DeviceApplication>) {
        if (value == installedApplications)
            return

        installedApplications = value
        (view!!.list.adapter as? ApplicationsAdapter)?.notifyDataSetChanged()
    }

    override fun setPackageInfo(androidPackageInfo: Map<String, PackageInfo>, iosPackageInfo: Map<String, PackageInfo>) {
        // Both maps must match for the call to be skipped; a change in either one rebinds all
        // rows.
        if (this.androidPackageInfo == androidPackageInfo && this.iosPackageInfo == iosPackageInfo)
            return

        this.androidPackageInfo = androidPackageInfo
        this.iosPackageInfo = iosPackageInfo
        (list.adapter as? ApplicationsAdapter)?.notifyDataSetChanged()
    }

    //endregion

    inner class ApplicationsAdapter(lm: LinearLayoutManager) : ExpandableRecyclerView.Adapter<ApplicationsAdapter.ViewHolder>(lm) {
        /**
         * Setting an equal list does nothing; any other list rebinds the whole adapter, without
         * item-level diffing.
         */
        var data: List<BlockableApplication> = emptyList()
            set(value) {
                if (value == field) return
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
                ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_application_expandable, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
            // Payloads are ignored, so every bind sets every view of the row again.
            super.onBindViewHolder(holder, position)

            val application = data[position]
            val installDate = installedApplications?.get(application.id)?.installDate
            val platform = application.platform.toDevicePlatform()

            holder.root.title.text = application.label
            // The subtitle starts visible only for Android, but the associated-apps branch below
            // forces it on. For example, an iOS app with 3 associated apps shows "3" followed by
            // the groups text.
            holder.root.subtitle.visible(platform == DevicePlatform.ANDROID)
            holder.root.subtitle.text = when {
                application.associatedApplications.isNullOrEmpty().not() -> {
                    holder.root.subtitle.visible(true)
                    "${application.associatedApplications?.size} ${getString(R.string.installed_format_groups)}"
                }
                // The date uses the default locale's short format. With no install record the row
                // says not installed.
                installDate != null -> getString(R.string.installed_format, DateFormat.getDateInstance(DateFormat.SHORT).format(installDate))
                else -> getString(R.string.not_installed)
            }
            holder.root.icon.setImage(application.iconUrl, platform.iconResource)

            // Actions are compared as their string values, so a stored action that is neither
            // ALLOW nor BLOCK leaves both buttons unselected.
            val action = applicationSettings?.get(application.id)?.action ?: ContentAction.ALLOW.string
            holder.root.allow.isSelected = action == ContentAction.ALLOW.string
            holder.root.block.isSelected = action == ContentAction.BLOCK.string
            // Social media apps hide allow/block and show only the manage button.
            holder.root.allow.visible(application.isSocialMediaApplication.not())
            holder.root.block.visible(application.isSocialMediaApplication.not())
            holder.root.manageButton.visible(application.isSocialMediaApplication)

            // An empty list counts as no associated apps, so the row falls back to the package
            // info panel.
            val associatedApplications = application.associatedApplications?.takeIf { it.size > 0 }
            if (associatedApplications != null) {
                // The child view is replaced only when it has the wrong type. A recycled holder
                // therefore keeps its panel and only gets new data. The content layout is pulled
                // up 16dp for this panel and reset to 0 for the other.
                if (holder.root.frameRoot.getChildAt(0) == null || holder.root.frameRoot.getChildAt(0) !is AssociatedApplicationsView) {
                    holder.root.frameRoot.removeAllViews()
                    holder.root.frameRoot.addView(AssociatedApplicationsView(context!!))
                    setMargin(holder, -16f)
                }
                (holder.root.frameRoot.getChildAt(0) as? AssociatedApplicationsView)?.setAssociatedApplications(application.id, associatedApplications, installDate, platform)
            } else {
                if (holder.root.frameRoot.getChildAt(0) == null || holder.root.frameRoot.getChildAt(0) !is PackageInfoView) {
                    holder.root.frameRoot.removeAllViews()
                    val packageInfoView = PackageInfoView(context!!).apply {
                        // These listeners are attached once, when the panel is created, and they
                        // call the fragment's presenter rather than holding per-row state.
                        setOnNoUrlClicked { this@ApplicationsFragment.presenter?.onSettingNoUrlClicked() }
                        setOnUrlClicked { this@ApplicationsFragment.presenter?.onSettingUrlClicked(it) }
                    }
                    setMargin(holder, 0f)
                    holder.root.frameRoot.addView(packageInfoView)
                }

                // The map is chosen by platform, and it may still be null if setPackageInfo has
                // not been called yet.
                val packageInfo = if (platform == DevicePlatform.ANDROID) androidPackageInfo else iosPackageInfo
                val packageId = application.obtainPackageId()
                // Despite its name this holds the PackageInfo entry, or null when there is none
                // for the package id.
                val packageInfoView = packageInfo?.get(packageId)

                (holder.root.frameRoot.getChildAt(0) as? PackageInfoView)?.setPackageInfo(application.id, packageInfoView, platform)
            }
        }

        override fun getItemCount(): Int = data.size

        /**
         * Converts dp to pixels and sets it as the top margin of the expandable content layout.
         * Nothing happens unless that layout's params are RelativeLayout.LayoutParams.
         */
        private fun setMargin(holder: ViewHolder, margin: Float) {
            (holder.itemView.findViewById<ViewGroup>(R.id.widget_expandableitem_contentlayout)?.layoutParams as? RelativeLayout.LayoutParams)?.topMargin = context!!.dp(margin).toInt()
        }

        inner class ViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
            init {
                root.allow.setOnClickListener {
                    // Skips clicks while the holder has no valid position, such as -1 during a
                    // data change, or a position past the current data.
                    if (itemCount <= adapterPosition || adapterPosition < 0) return@setOnClickListener
                    val application = data[adapterPosition]
                    // Passes the existing setting id, or null when the app has no setting yet,
                    // along with the requested action.
                    presenter?.onSettingActionChanged(application.id, applicationSettings?.get(application.id)?.id, ContentAction.ALLOW)
                }

                root.block.setOnClickListener {
                    if (itemCount <= adapterPosition || adapterPosition < 0) return@setOnClickListener
                    val application = data[adapterPosition]
                    presenter?.onSettingActionChanged(application.id, applicationSettings?.get(application.id)?.id, ContentAction.BLOCK)
                }

                // This needs no row data, so it has no position check.
                root.manageButton.setOnClickListener {
                    presenter?.onManageInSocialMediaProtectionClicked()
                }
            }
        }
    }
}
