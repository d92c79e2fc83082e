/*
 * Sends the user to request management through the presenter whenever a request-access row is
 * tapped, with no position check.
 */
package com.obtavan.netnanny.screens.events.feeds

import android.view.View

internal class RequestAccessClickListener(private val holder: FeedsFragment.FeedsAdapter.ItemRequestAccessHolder) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        holder.adapter.fragment.presenter?.onGoToManageRequestsClicked()
    }
}
