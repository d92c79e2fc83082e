/*
 * Calls the presenter's onSettingNoUrlClicked, and does nothing when no presenter is attached.
 */
package com.obtavan.netnanny.screens.events.feeds

internal class SettingNoUrlAction(private val adapter: FeedsFragment.FeedsAdapter) : () -> Unit {

    override fun invoke() {
        adapter.fragment.presenter?.onSettingNoUrlClicked()
    }
}
