/*
 * A function object that forwards each URL it receives to the presenter's onUrlClicked.
 */
package com.obtavan.netnanny.screens.events.feeds

internal class RequestAccessUrlAction(
    private val adapter: FeedsFragment.FeedsAdapter
) : (String) -> Unit {

    override fun invoke(it: String) {
        adapter.fragment.presenter?.onUrlClicked(it)
    }
}
