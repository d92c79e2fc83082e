/*
 * A function object that forwards each URL it receives to the presenter's onUrlClicked, the same
 * way RequestAccessUrlAction does.
 */
package com.obtavan.netnanny.screens.events.feeds

internal class UrlAction(
    private val adapter: FeedsFragment.FeedsAdapter,
    private val holder: FeedsFragment.FeedsAdapter.ItemHolder
) : (String) -> Unit {

    override fun invoke(it: String) {
        adapter.fragment.presenter?.onUrlClicked(it)
    }
}
