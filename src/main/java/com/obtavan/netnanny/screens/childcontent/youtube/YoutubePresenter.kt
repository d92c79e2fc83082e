/*
 * Turns each tab selection into a showTab call carrying the child id given at construction, so the
 * view can build per-child fragments.
 */
package com.obtavan.netnanny.screens.childcontent.youtube

import com.obtavan.netnanny.screens.base.BasePresenter

class YoutubePresenter(view: YoutubeContract.View, private val childId: String)
    : BasePresenter<YoutubeContract.View>(), YoutubeContract.Presenter {

    override val view: YoutubeContract.View = view

    override fun onTabSelected(value: YoutubeContract.Tab) {
        view.showTab(childId, value)
    }
}
