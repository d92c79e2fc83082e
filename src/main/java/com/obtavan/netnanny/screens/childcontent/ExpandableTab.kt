/*
 * Contract for a tab that can expand, be collapsed and notify a listener.
 */
package com.obtavan.netnanny.screens.childcontent

interface ExpandableTab {
    val label: Int

    fun canExpand(): Boolean

    fun setCollapsed(value: Boolean)

    fun setListener(listener: Listener)

    interface Listener {
        fun onStateUpdated()
    }
}
