/*
 * Shows one app's details in a vertical layout: icon, name and category, a description built from
 * HTML, and two two-column badge grids listing the badges the app has and all remaining badges.
 * setPackageInfo is the entry point; a non-null info reveals every section and fills it, while
 * null falls back to setEmptyLayout. setEmptyLayout also runs at construction, so a fresh view
 * shows only the no-review message and its link. The link lambdas read the callback fields only
 * when they run, so callbacks set after setPackageInfo are still used.
 */
package com.obtavan.netnanny.screens.widgets

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obtavan.netnanny.core.model.Badge
import com.obtavan.netnanny.core.model.DevicePlatform
import com.obtavan.netnanny.core.model.PackageInfo
import com.obtavan.netnanny.core.model.toBadge
import com.obtavan.netnanny.screens.createUrlSpannable
import com.obtavan.netnanny.screens.dp
import com.obtavan.netnanny.screens.parseHtml
import com.obtavan.netnanny.screens.visible
import kotlinx.android.synthetic.main.widget_package_info_view.view.*
import ru.escapetech.zift.parent.R

class PackageInfoView : LinearLayout {
    private lateinit var inflater: LayoutInflater
    private var packageInfo: PackageInfo? = null
    private var parentId : String? = null
    private val dp24 = context.dp(24f).toInt()

    //standard constructor
    constructor(context: Context) : super(context) {
        //Init the view using the context
        init(context)
    }


    //Attribute set constructor, will be used when used from xml i.e. resource file
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        //Init the view using the context and attribute set
        init(context, attrs)
    }


    //Attribute set and themes
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs, defStyleAttr)
    }

    /**
     * All three constructors end here; inflating into this view must come first, because the
     * synthetic references such as description and containsList resolve against the inflated
     * children.
     */
    private fun init(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) {
        orientation = VERTICAL
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.widget_package_info_view, this)
        // Without LinkMovementMethod the clickable spans in description would not react to taps.
        description.movementMethod = LinkMovementMethod.getInstance()

        setEmptyLayout()

        containsList.layoutManager = GridLayoutManager(context, 2)
        // Disabling the item animator lets a changed list rebind at once without change
        // animations.
        containsList.itemAnimator = null
        // The true flag tints each badge background with the badge's color; the not-contained grid
        // passes false and keeps the drawable's own color.
        containsList.adapter = BadgesAdapter(true)

        notContainsList.layoutManager = GridLayoutManager(context, 2)
        notContainsList.itemAnimator = null
        notContainsList.adapter = BadgesAdapter(false)
    }

    /**
     * Invoked with the review URL when the review link in the description is tapped.
     */
    private var onUrlClicked: ((url: String) -> Unit)? = null

    /**
     * Invoked by the link shown in the empty layout.
     */
    private var onNoUrlClicked: (() -> Unit)? = null

    fun setOnUrlClicked(value: (url: String) -> Unit) { onUrlClicked = value }

    fun setOnNoUrlClicked(value: () -> Unit) { onNoUrlClicked = value }

    fun setPackageInfo(parentId : String, packageInfo: PackageInfo?, platform: DevicePlatform?) {
        // A repeat call with an equal parent id and equal info returns early, so text and badge
        // lists are not rebuilt.
        if(this.parentId == parentId && this.packageInfo == packageInfo) {
            return
        }
        this.packageInfo = packageInfo
        this.parentId = parentId
        packageInfo?.let { packageInfo ->
            for (view in listOf(titleLayout, description, thisAppContains, containsList, thisAppDoesNotContain, notContainsList)) {
                view.visible(true)
            }

            icon.setImage(packageInfo.logo, platform?.iconResource)
            title.text = packageInfo.name
            subtitle.text = context.getString(R.string.category_format, packageInfo.category)
            // A null description becomes an empty string, so the builder may start empty.
            val text = SpannableStringBuilder(parseHtml(packageInfo.description ?: ""))
            if(!packageInfo.reviewed) {
                // The divider is added only when text already has content, so the no-review
                // message never starts with blank lines.
                text.updateSpannableDivider()
                text.append(context.getString(R.string.we_have_no_review))
            }
            // The link needs both a non-blank URL and a non-blank label; its tap passes reviewUrl
            // to onUrlClicked.
            if(!packageInfo.reviewUrl.isNullOrBlank() && !packageInfo.reviewUrlText.isNullOrBlank()) {
                text.updateSpannableDivider()
                text.append(packageInfo.reviewUrlText?.createUrlSpannable(context) {
                    onUrlClicked?.invoke(packageInfo.reviewUrl ?: "")
                })
            }
            // For example, a reviewed app with no description and no review link leaves text
            // empty, so the description view is hidden.
            if(!text.isBlank()) {
                description.visible(true)
                description.text = text
            }
            else
                description.visible(false)
            // Rating badges that toBadge maps to null are dropped, and a null list gives no
            // contained badges.
            val containedBadges = packageInfo.ratingBadges?.mapNotNull { it.toBadge() } ?: listOf()
            val notContainedBadges : MutableList<Badge> = mutableListOf()
            // The not-contained list is every Badge value missing from containedBadges, kept in
            // enum order, so the two grids together show each badge once.
            for(badge in Badge.values()) {
                if(!containedBadges.contains(badge))
                    notContainedBadges.add(badge)
            }
            (containsList.adapter as? BadgesAdapter)?.data = containedBadges
            (notContainsList.adapter as? BadgesAdapter)?.data = notContainedBadges
        } ?: setEmptyLayout()
    }

    /**
     * Hides every section but the description and fills it with the no-review message plus a link
     * that calls onNoUrlClicked.
     */
    private fun setEmptyLayout() {
        val text = SpannableStringBuilder(context.getString(R.string.we_have_no_review))
        text.updateSpannableDivider()
        text.append(context.getString(R.string.visit_net_nanny_app_advisor).createUrlSpannable(context) {
            onNoUrlClicked?.invoke()
        })
        description.text = text
        description.visible(true)
        for (view in listOf(titleLayout, thisAppContains, containsList, thisAppDoesNotContain, notContainsList)) {
            view.visible(false)
        }
    }

    /**
     * Appends two line breaks at 75% text size to separate description parts, only when the
     * builder is not empty.
     */
    private fun SpannableStringBuilder.updateSpannableDivider() {
        if(length > 0) {
            append("\n\n", RelativeSizeSpan(0.75f), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private inner class BadgesAdapter(private val colored : Boolean) : RecyclerView.Adapter<BadgesAdapter.ViewHolder>() {

        var data: List<Badge> = emptyList()
            set(value) {
                // Lists are compared by equality, so assigning an equal list does not trigger a
                // full rebind.
                if (value != field) {
                    field = value
                    notifyDataSetChanged()
                }
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.item_badge_with_text, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int = data.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val badge = data[position]
            holder.root.findViewById<TextView>(R.id.title).text = badge.string
            holder.root.findViewById<AvatarView>(R.id.icon).setImage(badge.resId)
            // mutate gives this badge its own drawable state, so setting one badge's color does
            // not change other views that use the same drawable.
            val background = ContextCompat.getDrawable(context, R.drawable.background_badge)?.mutate()!!
            if(colored) (background as GradientDrawable).setColor(badge.color)
            holder.root.findViewById<AvatarView>(R.id.icon).setBackgroundImage(background)
        }

        inner class ViewHolder(val root: View) : RecyclerView.ViewHolder(root) {

        }
    }

    private companion object {
        val circleTransformation = CircleTransformation()
    }

}
