/*
 * Declares what the access-requests view and presenter must offer beyond the generic list
 * contract: per-user info, and ignore, grant and link actions.
 */
package com.obtavan.netnanny.screens.accessrequests

import com.obtavan.netnanny.core.model.AccessRequest
import com.obtavan.netnanny.core.model.UserBaseInfo
import com.obtavan.netnanny.screens.list.ListContract

interface AccessRequestsContract {
    interface View : ListContract.View<AccessRequest> {
        /**
         * Keyed by requester user id.
         */
        fun setUsersInfo(value: Map<String, UserBaseInfo>)
    }
    interface Presenter : ListContract.Presenter<AccessRequest> {
        fun onIgnoreAllClicked()
        fun onIgnoreClicked(request: AccessRequest)
        fun onGrantClicked(request: AccessRequest)
        fun onUrlClicked(url: String)
    }
}
