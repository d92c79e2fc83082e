/*
 * A vertical list of associated applications, with one inflated row per entry. Each row shows the
 * entry's label, a shared installed or not-installed subtitle, and the platform icon. The rows are
 * rebuilt only when a call brings a parentId different from the one last shown.
 */
package com.obtavan.netnanny.screens.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.obtavan.netnanny.core.model.AssociatedApplication
import com.obtavan.netnanny.core.model.DevicePlatform
import com.obtavan.netnanny.screens.dp

import java.text.DateFormat
import java.util.Date

import ru.escapetech.zift.parent.R

class AssociatedApplicationsView : LinearLayout {

    /**
     * Obtained once in init and reused for every row inflated by setAssociatedApplications.
     */
    lateinit var inflater: LayoutInflater

    /**
     * Null until the first call, so that call always builds rows.
     */
    private var parentId: String? = null

    constructor(context: Context) : super(context) { init(context) }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { init(context, attrs) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init(context, attrs, defStyleAttr) }

    private fun init(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) {
        orientation = VERTICAL

        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The result of dp(16f), truncated to Int, pads the left and bottom edges; the top and
        // right stay at zero.
        val padding = context.dp(16f).toInt()
        setPadding(padding, 0, 0, padding)
    }

    fun setAssociatedApplications(parentId: String, associatedApplications: List<AssociatedApplication>, installDate: Date?, platform: DevicePlatform) {
        // A repeated call with the same parentId leaves the existing rows as they are, even if the
        // list, the date or the platform differ.
        if (parentId != this.parentId) {
            this.parentId = parentId
            removeAllViews()
            for (associatedApplication in associatedApplications) {
                // Inflated with attachToRoot false so the row takes this layout's params but is
                // added only by addView below.
                val v = inflater.inflate(R.layout.item_associated_application, this, false)
                v.findViewById<TextView>(R.id.title).text = associatedApplication.enLabel
                // Every row gets the same subtitle: the installDate formatted in short date style
                // inside installed_format, or not_installed when installDate is null.
                v.findViewById<TextView>(R.id.subtitle).text = installDate?.let { context.getString(R.string.installed_format, DateFormat.getDateInstance(DateFormat.SHORT).format(installDate)) } ?: context.getString(R.string.not_installed)
                v.findViewById<AvatarView>(R.id.icon).setBackground(platform.iconResource)
                addView(v)
            }
        }
    }
}
