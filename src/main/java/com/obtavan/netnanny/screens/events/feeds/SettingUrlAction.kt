/*
 * A function object that passes a URL string to the presenter's onSettingUrlClicked, and skips it
 * when the fragment has no presenter.
 */
package com.obtavan.netnanny.screens.events.feeds

internal class SettingUrlAction(private val adapter: FeedsFragment.FeedsAdapter) : (String) -> Unit {

    override fun invoke(it: String) {
        adapter.fragment.presenter?.onSettingUrlClicked(it)
    }
}
