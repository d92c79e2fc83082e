/*
 * Nothing is cached. On each layout and draw, header recomputes a row's day string and compares it
 * with the previous row's. getItemOffsets reserves headerHeight above every row that gets a
 * header, and onDraw paints the text into that gap. Both must use the same header test, or text
 * would overlap rows without space.
 */
package com.obtavan.netnanny.screens

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obtavan.netnanny.core.model.HasTime
import com.obtavan.netnanny.utils.RelativeDateFormatUtils
import io.realm.RealmRecyclerViewAdapter
import java.util.Calendar

/**
 * Puts a day header (today, yesterday, a date) above each row of a list of HasTime items whose
 * day differs from the row before it.
 */
class TimeItemDecoration(context: Context?, private val adapter: RealmRecyclerViewAdapter<*, *>) : RecyclerView.ItemDecoration() {

    /**
     * With a null context there is no formatter, so dayOf is always null and no row ever gets a
     * header or an offset.
     */
    private val formatter = context?.let { RelativeDateFormatUtils(it) }
    private val padding = context?.dp(16f) ?: 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = context?.dp(13f) ?: 0f
        typeface = FONT_BOLD
        context?.let { color = ContextCompat.getColorStateList(it, it.resourceFromAttr(android.R.attr.textColorSecondary))!!.defaultColor }
    }
    /**
     * The header gap is one text line plus the padding. With 16dp padding and 13dp text that is
     * 29dp, truncated to whole pixels.
     */
    private val headerHeight = (paint.textSize + padding).toInt()

    private fun dayOf(position: Int): String? =
        (adapter.getItem(position) as? HasTime)?.let { formatter?.formatDate(Calendar.getInstance(), it.timeValue) }

    /**
     * Row 0 gets a header whenever it has a day. A later row gets one only when its formatted day
     * differs from the row above, so consecutive items with equal strings share one header.
     */
    private fun header(position: Int): String? =
        dayOf(position)?.takeIf { position == 0 || it != dayOf(position - 1) }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position != RecyclerView.NO_POSITION && header(position) != null) outRect.top = headerHeight
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue
            // The baseline sits half the padding above the child's top, so the text falls inside
            // the gap that getItemOffsets reserved.
            header(position)?.let { c.drawText(it, child.left + padding, child.top - padding / 2, paint) }
        }
    }
}
