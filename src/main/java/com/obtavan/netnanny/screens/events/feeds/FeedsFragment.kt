/*
 * Shows a parent's event feed in a RecyclerView backed by a live Realm collection, with one of
 * four row layouts picked from each item's itemType string. The presenter pushes lookup maps
 * (categories, children, named locations, application settings, package info) and premium/expired
 * flags through the setters. Each setter stores its value and calls notifyDataSetChanged, so rows
 * rebind against the new lookups. bindFeeds must run before any row appears, and the adapter-held
 * sets decide which install and application detail panels are expanded. A "new events" banner is
 * shown on request and faded out once the list's first row is fully visible again.
 */
package com.obtavan.netnanny.screens.events.feeds

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtavan.netnanny.core.isOneDay
import com.obtavan.netnanny.core.controllers.ChildrenController
import com.obtavan.netnanny.core.model.ApplicationSetting
import com.obtavan.netnanny.core.model.Category
import com.obtavan.netnanny.core.model.ContentAction
import com.obtavan.netnanny.core.model.CustomCategory
import com.obtavan.netnanny.core.model.FeedItem
import com.obtavan.netnanny.core.model.FeedItemApplication
import com.obtavan.netnanny.core.model.FeedType
import com.obtavan.netnanny.core.model.NamedLocation
import com.obtavan.netnanny.core.model.PackageInfo
import com.obtavan.netnanny.core.model.RequestType
import com.obtavan.netnanny.core.model.UserBaseInfo
import com.obtavan.netnanny.core.model.toContentType
import com.obtavan.netnanny.core.model.toDevicePlatform
import com.obtavan.netnanny.core.model.toRequestType
import com.obtavan.netnanny.core.model.toSearchEngine
import com.obtavan.netnanny.screens.TimeItemDecoration
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.dp
import com.obtavan.netnanny.screens.formatURLAsClickable
import com.obtavan.netnanny.screens.getLocaleForFormatter
import com.obtavan.netnanny.screens.visible
import com.obtavan.netnanny.screens.widgets.AvatarView
import com.obtavan.netnanny.screens.widgets.PackageInfoView
import com.squareup.picasso.Picasso
import io.realm.OrderedRealmCollection
import io.realm.RealmRecyclerViewAdapter
import kotlinx.android.synthetic.main.fragment_feeds.*
import kotlinx.android.synthetic.main.item_feed.view.frameRootItem
import kotlinx.android.synthetic.main.item_feed.view.iconItem
import kotlinx.android.synthetic.main.item_feed.view.linkItem
import kotlinx.android.synthetic.main.item_feed.view.subtitle
import kotlinx.android.synthetic.main.item_feed.view.titleItem
import kotlinx.android.synthetic.main.item_feed_advice.view.iconAdvice
import kotlinx.android.synthetic.main.item_feed_advice.view.subtitleAdvice
import kotlinx.android.synthetic.main.item_feed_advice.view.titleAdvice
import kotlinx.android.synthetic.main.item_feed_apps_usage.view.extra
import kotlinx.android.synthetic.main.item_feed_apps_usage.view.goToAppSettings
import kotlinx.android.synthetic.main.item_feed_apps_usage.view.icon
import kotlinx.android.synthetic.main.item_feed_apps_usage.view.title
import kotlinx.android.synthetic.main.item_request_access.view.avatar
import kotlinx.android.synthetic.main.item_request_access.view.buttonsRoot
import kotlinx.android.synthetic.main.item_request_access.view.goToManageRequests
import kotlinx.android.synthetic.main.item_request_access.view.reason
import ru.escapetech.zift.parent.R
import java.text.SimpleDateFormat

class FeedsFragment : BaseFragment<FeedsContract.Presenter>(), FeedsContract.View {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; any other value makes onCreateViewHolder throw.
     */
    private companion object {
        const val TYPE_ITEM = 0
        const val TYPE_ITEM_ADVICE = 1
        const val TYPE_ITEM_APPLICATIONS_USAGE = 2
        const val TYPE_ITEM_REQUEST_ACCESS = 3
    }

    override val layoutResource = R.layout.fragment_feeds
    /**
     * Cancelled at the start of hideNewEvents, so an animation stored here stops before the
     * fade-out begins.
     */
    var newEventsAnimator: ValueAnimator? = null
    /**
     * Allow/Block buttons on application rows are enabled only while isPremium is true and
     * isExpired is false; each change triggers a full rebind.
     */
    private var isPremium: Boolean = false
    private var isExpired: Boolean = false
    /**
     * Lookup maps stay null until the presenter supplies them; bind code treats a null map like a
     * missing entry and falls back to defaults (launcher icon, "user removed", empty names).
     */
    private var categories: Map<String, Category>? = null
    private var customCategories: Map<String, CustomCategory>? = null
    private var children: Map<String, UserBaseInfo>? = null
    private var namedLocations: Map<String, NamedLocation>? = null
    /**
     * Keyed by user id, then application id; the inner value's action decides which of Allow/Block
     * is selected.
     */
    private var settings: Map<String, Map<String, ApplicationSetting>>? = null
    private var androidPackageInfo: Map<String, PackageInfo>? = null
    private var iosPackageInfo: Map<String, PackageInfo>? = null

    /**
     * Lazy, so the drawable is read on first use in bindFeeds, when the fragment has a context;
     * the !! throws if the drawable can't be loaded.
     */
    private val dividerDecoration: DividerItemDecoration by lazy {
        DividerItemDecoration(
            context,
            DividerItemDecoration.VERTICAL
        ).apply {
            this.setDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.divider_with_padding
                )!!
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A tap on the banner is only reported to the presenter; hiding it happens through the
        // scroll listener.
        newEvents.setOnClickListener {
            presenter?.onNewEventsClicked()
        }
        // Runs on every scroll callback; whenever row 0 is fully visible the banner fade-out
        // starts.
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Relies on the LinearLayoutManager installed by bindFeeds.
                val lm = list.layoutManager as LinearLayoutManager
                if (lm.findFirstCompletelyVisibleItemPosition() == 0) {
                    hideNewEvents()
                }
            }
        })
    }

    /**
     * Rebinds only on a real change, so repeated identical pushes don't redraw the whole list.
     */
    override fun setPremium(value: Boolean) {
        if (value != isPremium) {
            isPremium = value
            list?.adapter?.notifyDataSetChanged()
        }
    }

    override fun setExpired(value: Boolean) {
        if (value != isExpired) {
            isExpired = value
            list?.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * The adapter is created once and auto-updates from Realm, so later calls with another
     * collection are ignored while an adapter exists.
     */
    override fun bindFeeds(feeds: OrderedRealmCollection<FeedItem>) {
        if (list.adapter == null) {
            list.apply {
                this.layoutManager = LinearLayoutManager(activity)
                // No item animator, so the frequent full rebinds from the setters don't animate
                // rows.
                itemAnimator = null
                adapter = FeedsAdapter(feeds)
                addItemDecoration(dividerDecoration)
                // Must follow the adapter assignment: TimeItemDecoration is given the adapter read
                // back from the list, and the cast needs it to be set.
                addItemDecoration(TimeItemDecoration(context, list.adapter as RealmRecyclerViewAdapter<*, *>))
            }
        }
    }

    /**
     * Unlike setPackageInfo and setApplicationSettings, this and the next three setters rebind
     * every time, even for equal maps; ?. skips the refresh while the list isn't available.
     */
    override fun setCategories(categories: Map<String, Category>) {
        this.categories = categories
        list?.adapter?.notifyDataSetChanged()
    }

    override fun setChildren(children: Map<String, UserBaseInfo>) {
        this.children = children
        list?.adapter?.notifyDataSetChanged()
    }

    override fun setCustomCategories(categories: Map<String, CustomCategory>) {
        this.customCategories = categories
        list?.adapter?.notifyDataSetChanged()
    }

    override fun setNamedLocations(locations: Map<String, NamedLocation>) {
        this.namedLocations = locations
        list?.adapter?.notifyDataSetChanged()
    }

    /**
     * Compares with map equality, so pushing equal maps again does nothing; a change in either
     * platform's map replaces both and rebinds once.
     */
    override fun setPackageInfo(
        androidPackageInfo: Map<String, PackageInfo>,
        iosPackageInfo: Map<String, PackageInfo>
    ) {
        if (this.androidPackageInfo != androidPackageInfo || this.iosPackageInfo != iosPackageInfo) {
            this.androidPackageInfo = androidPackageInfo
            this.iosPackageInfo = iosPackageInfo
            list.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Same equality check as setPackageInfo: only a changed settings map triggers a rebind.
     */
    override fun setApplicationSettings(settings: Map<String, Map<String, ApplicationSetting>>) {
        if (this.settings != settings) {
            this.settings = settings
            list.adapter?.notifyDataSetChanged()
        }
    }

    override fun showNewEvents() {
        // Posted through runOnUiThread so the presenter may call this from any thread;
        // requireActivity throws when the fragment isn't attached.
        requireActivity().runOnUiThread(ShowNewEventsRunnable(this))
    }

    override fun scrollToTop() {
        // Reaching the top makes the scroll listener hide the banner.
        list?.smoothScrollToPosition(0)
    }

    /**
     * Fades the banner from alpha 1 to 0 over 100 ms while sliding it up; translationY is -(1 - v)
     * × dp16, so at v = 0.5 alpha is 0.5 and the banner sits half of the 16 dp offset above its
     * place. At the end it is hidden.
     */
    private fun hideNewEvents() {
        newEventsAnimator?.cancel()
        val context = requireContext()
        val dp16 = context.dp(16f)
        val animator = ValueAnimator.ofFloat(1F, 0F)
        animator.addUpdateListener {
            newEvents?.alpha = it.animatedValue as Float
            // `as Float` binds tighter than the subtraction, so this reads -(1 - v) * dp16.
            newEvents?.translationY = -(1F - it.animatedValue as Float) * dp16
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                newEvents?.visible(false)
            }
        })
        animator.duration = 100
        animator.interpolator = AccelerateInterpolator()
        animator.start()
    }

    /**
     * autoUpdate is true, so RealmRecyclerViewAdapter listens to the collection and refreshes rows
     * itself when Realm data changes.
     */
    inner class FeedsAdapter constructor(data: OrderedRealmCollection<FeedItem>) :
        RealmRecyclerViewAdapter<FeedItem, RecyclerView.ViewHolder>(data, true) {

        val fragment = this@FeedsFragment
        private val inflater = LayoutInflater.from(context)
        /**
         * The long format gives a date and a 12-hour time; the short one gives only the time and
         * is used for a same-day range end.
         */
        private val sdfLong = SimpleDateFormat("MMM dd h:mm a", getLocaleForFormatter())
        private val sdfShort = SimpleDateFormat("h:mm a", getLocaleForFormatter())
        /**
         * One color state list shared by every Allow and Block button built in
         * createAppsUsageApplicationItemView.
         */
        private val colorState =
            ContextCompat.getColorStateList(requireContext(), R.color.text_category_allow)
        /**
         * Expansion state read during binding: install rows by feed item id, application rows by
         * (feed item id, application id, platform). Bind code only reads these; switch toggles an
         * entry.
         */
        val expandedInstalls = mutableSetOf<String>()
        val expandedApplications = mutableSetOf<Triple<String, String, String>>()

        override fun getItemViewType(position: Int): Int {
            // A null data set or an unrecognized itemType falls through to the plain TYPE_ITEM
            // layout.
            val item = data?.get(position)
            return when (item?.itemType) {
                FeedType.ADVICE.string -> TYPE_ITEM_ADVICE
                FeedType.APPLICATION_USAGE.string -> TYPE_ITEM_APPLICATIONS_USAGE
                FeedType.REQUEST_ACCESS.string -> TYPE_ITEM_REQUEST_ACCESS
                else -> TYPE_ITEM
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            when (viewType) {
                TYPE_ITEM -> ItemHolder(inflater.inflate(R.layout.item_feed, parent, false))
                TYPE_ITEM_ADVICE -> ItemAdviceHolder(
                    inflater.inflate(
                        R.layout.item_feed_advice,
                        parent,
                        false
                    )
                )
                TYPE_ITEM_APPLICATIONS_USAGE -> ItemApplicationsUsageHolder(
                    inflater.inflate(
                        R.layout.item_feed_apps_usage,
                        parent,
                        false
                    )
                )
                TYPE_ITEM_REQUEST_ACCESS -> ItemRequestAccessHolder(
                    inflater.inflate(
                        R.layout.item_request_access,
                        parent,
                        false
                    )
                )
                else -> throw RuntimeException("Unknown type")
            }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The !! throws if Realm returns no item at this position.
            val item = getItem(position)!!
            // Fires every time the last row is bound, including rebinds from notifyDataSetChanged,
            // so the presenter can get several calls for the same position.
            if (position == itemCount - 1) presenter?.onEndScrolled(position, item)
            when (holder.itemViewType) {
                TYPE_ITEM -> bindItem(holder as ItemHolder, item)
                TYPE_ITEM_ADVICE -> bindItemAdvice(holder as ItemAdviceHolder, item)
                TYPE_ITEM_APPLICATIONS_USAGE -> bindItemApplicationsUsageAccess(
                    holder as ItemApplicationsUsageHolder,
                    item,
                    position
                )
                TYPE_ITEM_REQUEST_ACCESS -> bindItemRequestAccess(holder as ItemRequestAccessHolder, item)
            }
        }

        /**
         * Binds the usage summary: avatar, a title with the user name and time range, the
         * explanation text, then one row per application with its Allow/Block state and optional
         * package details.
         */
        private fun bindItemApplicationsUsageAccess(
            holder: ItemApplicationsUsageHolder,
            feedItem: FeedItem,
            position: Int
        ) {
            // userId null is looked up as "", so the launcher icon shows both for a missing id and
            // for an unknown child.
            children?.get(feedItem.userId ?: "")?.let {
                holder.root.icon.setAvatar(it.id, it.avatarId)
            } ?: holder.root.icon.setImage(R.mipmap.ic_launcher_round)
            // The settings shortcut is shown only when the child exists in the children map.
            holder.root.goToAppSettings.visible(children?.get(feedItem.userId) != null)
            val userName = children?.get(feedItem.userId)?.name ?: getString(R.string.user_removed)
            // With no beginTime this defaults to true; a missing endTime is passed as 0.
            val isOneDay =
                feedItem.beginTime?.time?.let { isOneDay(it, feedItem.endTime?.time ?: 0L) } ?: true
            // When isOneDay is true the end uses sdfShort, giving a title range like "Mar 05 9:00
            // AM - 5:30 PM"; otherwise both ends use sdfLong. A missing time leaves its side
            // empty.
            holder.root.title.text = getString(R.string.appsusage_title_format, userName, "${feedItem.beginTime?.let { sdfLong.format(it) } ?: ""} - ${feedItem.endTime?.let { if (isOneDay) sdfShort.format(it) else sdfLong.format(it) } ?: ""}")
            holder.root.subtitle.text = feedItem.explanationText
            // Application rows are rebuilt only when the row shows another item or the application count changed
            val id = feedItem.id
            // Elvis binds tighter than !=, so this compares childCount with (size ?: 0); an item
            // with no applications and an empty container tagged with the same id is left as is.
            if (id != holder.root.extra.tag || holder.root.extra.childCount != feedItem.applications?.size ?: 0) {
                holder.root.extra.removeAllViews()
                feedItem.applications?.forEach {
                    // Each built row has its icon sized like the avatar, a hidden packageInfo
                    // frame holding one PackageInfoView, the label, and click handlers for Allow,
                    // Block and the whole row that hold this row, the adapter, the holder, the
                    // feed item and the position current at build time.
                    val view = createAppsUsageApplicationItemView().apply {
                        findViewById<ImageView>(R.id.icon).apply {
                            layoutParams.width = holder.root.icon.layoutParams.width
                            layoutParams.height = holder.root.icon.layoutParams.height
                        }
                        findViewById<FrameLayout>(R.id.packageInfo).apply {
                            this.addView(
                                PackageInfoView(requireContext())
                            )
                            this.visible(false)
                        }
                        Picasso.get().load(it.iconUrl).into(findViewById<ImageView>(R.id.icon))
                        findViewById<TextView>(R.id.title).text = it.label
                        findViewById<View>(R.id.allow).setOnClickListener(
                            AllowApplicationClickListener(
                                this,
                                this@FeedsAdapter,
                                holder,
                                feedItem,
                                position
                            )
                        )
                        findViewById<View>(R.id.block).setOnClickListener(
                            BlockApplicationClickListener(
                                this,
                                this@FeedsAdapter,
                                holder,
                                feedItem,
                                position
                            )
                        )
                        this.setOnClickListener(
                            ApplicationSettingToggleListener(
                                this,
                                this@FeedsAdapter,
                                holder,
                                feedItem,
                                position
                            )
                        )
                        // The FeedItemApplication is kept on the row so the refresh pass below can
                        // find it without rebuilding.
                        this.tag = it
                    }
                    holder.root.extra.addView(view)
                }
                // Records which feed item the rows were built for; the check above compares
                // against it when the holder is reused.
                holder.root.extra.tag = feedItem.id
            }
            (0 until holder.root.extra.childCount).map { holder.root.extra.getChildAt(it) }.forEach { view ->
                val application = view.tag as? FeedItemApplication
                // An application with no stored setting counts as allowed; an unknown action
                // string leaves both buttons unselected.
                val appState = settings?.get(feedItem.userId)?.get(application?.id)?.action
                    ?: ContentAction.ALLOW.string
                view.apply {
                    findViewById<View>(R.id.allow).isSelected = appState == ContentAction.ALLOW.string
                    findViewById<View>(R.id.block).isSelected = appState == ContentAction.BLOCK.string
                    findViewById<View>(R.id.allow).isEnabled = isPremium && !isExpired
                    findViewById<View>(R.id.block).isEnabled = isPremium && !isExpired
                    // The key is built from the container's tag, which holds the feed id set
                    // above; a tag that isn't a String becomes "".
                    findViewById<View>(R.id.packageInfo).visible(
                        expandedApplications.contains(
                            Triple(
                                holder.root.extra.tag as? String ?: "",
                                application?.id ?: "",
                                application?.platform ?: ""
                            )
                        )
                    )
                    // Android data is looked up first and iOS second under the same package/bundle
                    // id; null is passed through when neither has it.
                    val packageInfo = androidPackageInfo?.get(application?.packageOrBundleId)
                        ?: iosPackageInfo?.get(application?.packageOrBundleId)
                    ((findViewById<View>(R.id.packageInfo) as ViewGroup).getChildAt(0) as PackageInfoView).setPackageInfo(
                        application?.id ?: "",
                        packageInfo,
                        application?.platform?.toDevicePlatform()
                    )
                }
            }
        }

        /**
         * Binds an access request: avatar, a title with the user name and, for URL requests only,
         * the request text with a clickable URL, an optional reason, and a time subtitle.
         */
        private fun bindItemRequestAccess(holder: ItemRequestAccessHolder, feedItem: FeedItem) {
            children?.get(feedItem.userId ?: "")?.let {
                holder.root.avatar.setAvatar(it.id, it.avatarId)
            } ?: holder.root.avatar.setImage(R.mipmap.ic_launcher_round)
            val userName = children?.get(feedItem.userId)?.name ?: getString(R.string.user_removed)
            // Only URL requests get the formatted title; other types show just the name followed
            // by a space.
            val feedTitle = if (feedItem.type == RequestType.URL.string) {
                // The !! can't throw here, because type was just compared equal to a non-null
                // string.
                getString(feedItem.type!!.toRequestType().feedTitle, feedItem.params)
            } else {
                ""
            }
            holder.root.title.text = "$userName $feedTitle".formatURLAsClickable(
                context!!,
                feedItem.params ?: "",
                false,
                RequestAccessUrlAction(this)
            )
            holder.root.reason.text = feedItem.reason
            // The reason line is hidden when the item has none.
            holder.root.reason.visible(feedItem.reason != null)
            // Uses timeValue and no device id, unlike the plain rows' subtitle.
            holder.root.subtitle.text = ChildrenController.getFormattedInfoString(
                feedItem.userId,
                null,
                feedItem.timeValue,
                null,
                false
            )
        }

        private fun bindItemAdvice(holder: ItemAdviceHolder, feedItem: FeedItem) {
            // The icon URL is trimmed first, so surrounding whitespace in stored URLs doesn't
            // affect loading.
            Picasso.get().load(feedItem.iconUrl?.trim()).into(holder.root.iconAdvice)
            holder.root.titleAdvice.text = feedItem.title
            holder.root.subtitleAdvice.text = feedItem.linkText
        }

        /**
         * Binds the plain row for every type without its own layout; types not matched below keep
         * only the avatar and subtitle.
         */
        private fun bindItem(holder: ItemHolder, feedItem: FeedItem) {
            children?.get(feedItem.userId ?: "")?.let {
                holder.root.iconItem.setAvatar(it.id, it.avatarId)
            } ?: holder.root.iconItem.setImage(R.mipmap.ic_launcher_round)
            // Holders are reused, so the mini icon, link, click state and expansion frame are
            // reset first; only the branches that need them turn them back on.
            holder.root.iconItem.setMini(null)
            holder.root.linkItem.visible(false)
            // A disabled view doesn't run its click listener, so only INSTALL rows, which
            // re-enable it, respond to taps.
            holder.itemView.isEnabled = false
            holder.root.frameRootItem.visible(false)
            when (feedItem.itemType) {
                FeedType.LOCATION_GEO_FENCE.string -> {
                    // Any action other than "enter" is shown as leaving; an unknown location id
                    // gives an empty name.
                    holder.root.iconItem.setMini(if (feedItem.action == "enter") R.drawable.ic_arrived else R.drawable.ic_leaved)
                    val title = namedLocations?.get(feedItem.namedLocationId)?.name
                    holder.root.titleItem.text = getString(
                        if (feedItem.action == "enter") R.string.arrived_at_format else R.string.left_format,
                        title ?: ""
                    )
                }
                FeedType.BLOCK.string, FeedType.ALERT.string, FeedType.WARN.string -> {
                    // Only an itemType equal to the literal "block" gets the block icon and
                    // "blocked" title; ALERT and WARN share the warn icon and "viewed" wording.
                    holder.root.iconItem.setMini(if (feedItem.itemType == "block") R.drawable.ic_mark_block else R.drawable.ic_mark_warn)
                    val category = localizedCategories(feedItem)
                    holder.root.titleItem.text = getString(
                        if (feedItem.itemType == "block") R.string.blocked_format else R.string.viewed_format,
                        category
                    )
                    val url = feedItem.url
                    // The link line is shown only when the item has a URL; its spans are clickable
                    // through the movement method set in ItemHolder.
                    if (url != null) {
                        holder.root.linkItem.visible(true)
                        holder.root.linkItem.text = url.formatURLAsClickable(
                            requireContext(),
                            url,
                            true,
                            UrlAction(this, holder)
                        )
                    }
                }
                FeedType.CHILD_APP_INSTALL.string -> {
                    holder.root.iconItem.setImage(R.mipmap.ic_launcher_round)
                    holder.root.titleItem.text =
                        "${getString(R.string.child_app_installed)}: ${feedItem.registrationStep}"
                }
                // An unknown or missing engine leaves the mini icon cleared; search terms are
                // joined with ", ".
                FeedType.SEARCH.string -> {
                    holder.root.iconItem.setMini(
                        feedItem.engine?.toSearchEngine()
                            ?.resId
                    )
                    holder.root.titleItem.text =
                        getString(R.string.searched_format, feedItem.searchTerms?.joinToString() ?: "")
                }
                FeedType.SCREEN_TIME_EXHAUSTED.string -> {
                    holder.root.iconItem.setMini(R.drawable.ic_screentime_over)
                    holder.root.titleItem.text = holder.itemView.resources.getString(R.string.screen_time_is_over)
                }
                FeedType.INSTALL.string -> {
                    // INSTALL is the only type that makes the row clickable.
                    holder.itemView.isEnabled = true
                    holder.root.iconItem.setImage(feedItem.iconUrl, null)
                    holder.root.titleItem.text = getString(R.string.installed_format, feedItem.label)
                    // The PackageInfoView is added on the holder's first INSTALL bind and reused
                    // afterwards, so its listeners are set once per holder.
                    if (holder.root.frameRootItem.getChildAt(0) == null) {
                        holder.root.frameRootItem.addView(PackageInfoView(context!!).apply {
                            this.setOnNoUrlClicked(SettingNoUrlAction(this@FeedsAdapter))
                            this.setOnUrlClicked(SettingUrlAction(this@FeedsAdapter))
                        })
                    }
                    val packageInfo =
                        androidPackageInfo?.get(feedItem.packageOrBundleId)
                            ?: iosPackageInfo?.get(feedItem.packageOrBundleId)
                    (holder.root.frameRootItem.getChildAt(0) as? PackageInfoView)?.setPackageInfo(
                        feedItem.id,
                        packageInfo,
                        null
                    )
                    // The details frame opens only when this item's id is in expandedInstalls.
                    holder.root.frameRootItem.visible(expandedInstalls.contains(feedItem.id))
                }
            }
            // Every plain row gets the same subtitle built from user, device and time.
            holder.root.subtitle.text = ChildrenController.getFormattedInfoString(
                feedItem.userId,
                feedItem.deviceId,
                feedItem.time,
                null,
                false
            )
        }

        /** Adds [value] when absent, removes it when present. */
        fun <T> switch(set: MutableCollection<T>, value: T) {
            // For a set {"a"}, switching "a" leaves {} and switching "b" gives {"a", "b"}.
            if (set.contains(value)) set.remove(value) else set.add(value)
        }

        /**
         * Each id is resolved first as a built-in category with a localized name, then as a custom
         * category's description. Ids found in neither are dropped, so ["a", "b", "x"] gives "Name
         * A, Custom B". A null id list gives "uncategorized", but if every id is dropped the
         * result is an empty string.
         */
        private fun localizedCategories(feedItem: FeedItem): String {
            return feedItem.categoryIds?.mapNotNull {
                categories?.get(it)?.description?.toContentType()?.resId?.let { resId ->
                    getString(resId)
                } ?: customCategories?.get(it)?.description
            }?.joinToString() ?: getString(R.string.uncategorized)
        }

        /**
         * Builds an application row in code: a 40 dp header with icon, a weighted title column and
         * two 60 dp Allow/Block buttons, followed by an empty associatedApplications container and
         * an empty packageInfo frame. The ids set here are the ones
         * bindItemApplicationsUsageAccess finds by findViewById, and it puts a PackageInfoView
         * into the packageInfo frame.
         */
        private fun createAppsUsageApplicationItemView(): View {
            val style = TextAppearanceSetter(this)
            return LinearLayout(requireContext()).apply {
                this.orientation = LinearLayout.VERTICAL
                // The outer container has 16 dp of padding above and below; the header gets 16 dp
                // of padding on the sides.
                this.setPadding(0,
                    context.dp(16f).toInt(),
                    0,
                    context.dp(16f).toInt())
                LinearLayout(this.context).apply {
                    this.orientation = LinearLayout.HORIZONTAL
                    this.setPadding(context.dp(16f).toInt(),
                        0,
                        context.dp(16f).toInt(),
                        0)
                    // Layout params are adjusted only after addView, because LinearLayout supplies
                    // default LinearLayout.LayoutParams when the child is added; before that, the
                    // cast would fail.
                    ImageView(this.context).apply {
                        this.id = R.id.icon
                    }.also { this.addView(it) }.apply {
                        val layoutParams = (this.layoutParams as LinearLayout.LayoutParams)
                        layoutParams.gravity = Gravity.CENTER_VERTICAL
                        layoutParams.setMarginEnd(context.dp(12f).toInt())
                    }
                    LinearLayout(this.context).apply {
                        this.orientation = LinearLayout.VERTICAL
                        this.addView(
                            TextView(
                                this.context,
                                null,
                                R.style.TextAppearance_Regular_Primary
                            ).apply {
                                this.id = R.id.title
                                // TextView.setTextSize(float) takes sp, so this matches the
                                // buttons' explicit 14 sp.
                                this.textSize = 16f
                                this.setSingleLine()
                            }
                        )
                    }.also { this.addView(it) }.apply {
                        val layoutParams = (this.layoutParams as LinearLayout.LayoutParams)
                        layoutParams.weight = 1f
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                        layoutParams.gravity = Gravity.CENTER_VERTICAL
                    }
                    TextView(this.context).apply {
                        this.id = R.id.allow
                        this.background = ContextCompat.getDrawable(
                            this.context,
                            R.drawable.button_category_allow
                        )
                        this.isClickable = true
                        text = this.context.resources.getString(R.string.allow)
                        this.gravity = Gravity.CENTER
                        // Applies the text appearance through TextAppearanceSetter; the color and
                        // size set next override what it sets for those properties.
                        style(
                            this,
                            R.style.TextAppearance_Regular_Primary
                        )
                        setTextColor(colorState)
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    }.also { this.addView(it) }.run {
                        val layoutParams = (this.layoutParams as LinearLayout.LayoutParams)
                        layoutParams.gravity = Gravity.CENTER
                        layoutParams.width = context.dp(60f).toInt()
                        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                    }
                    TextView(this.context).apply {
                        this.id = R.id.block
                        this.background = ContextCompat.getDrawable(
                            this.context,
                            R.drawable.button_category_block
                        )
                        this.isClickable = true
                        text = this.context.resources.getString(R.string.block)
                        this.gravity = Gravity.CENTER
                        style(
                            this,
                            R.style.TextAppearance_Regular_Primary
                        )
                        setTextColor(colorState)
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    }.also { this.addView(it) }.run {
                        val layoutParams = (this.layoutParams as LinearLayout.LayoutParams)
                        layoutParams.gravity = Gravity.CENTER
                        layoutParams.width = context.dp(60f).toInt()
                        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                    }
                }.also { this.addView(it) }.apply {
                    val layoutParams = (this.layoutParams as LinearLayout.LayoutParams)
                    // Fixes the header at 40 dp; the 60 dp buttons fill this height.
                    layoutParams.height = context.dp(40f).toInt()
                    layoutParams.gravity = Gravity.CENTER_VERTICAL
                }
                this.addView(
                    LinearLayout(this.context).apply {
                        this.orientation = LinearLayout.VERTICAL
                        this.id = R.id.associatedApplications
                    }
                )
                this.addView(
                    FrameLayout(this.context).apply {
                        // Left empty here.
                        this.id = R.id.packageInfo
                    }
                )
            }
        }

        /**
         * Holds a plain feed row; LinkMovementMethod makes the URL spans in linkItem respond to
         * taps, and the row's click listener fires only while the row is enabled.
         */
        inner class ItemHolder constructor(val root: View) : RecyclerView.ViewHolder(root) {
            val adapter = this@FeedsAdapter
            init {
                root.linkItem.movementMethod = LinkMovementMethod.getInstance()
                itemView.setOnClickListener(ItemClickListener(this))
            }
        }

        inner class ItemAdviceHolder constructor(val root: View) : RecyclerView.ViewHolder(root) {
            val adapter = this@FeedsAdapter
            init {
                // Every advice row is clickable as a whole; nothing in bindItemAdvice disables it.
                itemView.setOnClickListener(AdviceItemClickListener(this))
            }
        }

        inner class ItemApplicationsUsageHolder constructor(val root: View) : RecyclerView.ViewHolder(root) {
            val adapter = this@FeedsAdapter
            init {
                // Only the settings shortcut gets a listener, and it is visible only for known
                // children.
                root.goToAppSettings.setOnClickListener(ApplicationsUsageItemClickListener(this))
            }
        }

        inner class ItemRequestAccessHolder constructor(val root: View) : RecyclerView.ViewHolder(root) {
            val adapter = this@FeedsAdapter
            init {
                root.title.movementMethod = LinkMovementMethod.getInstance()
                // The buttons area is hidden once at creation and never shown by the bind code;
                // requests are handled through goToManageRequests.
                root.buttonsRoot.visible(false)
                root.goToManageRequests.setOnClickListener(RequestAccessClickListener(this))
            }
        }
    }
}
