/*
 * Declares the About screen's view, which shows the version and build, and its presenter, which
 * handles the portal tap.
 */
package com.obtavan.netnanny.screens.about

import com.obtavan.netnanny.screens.base.BaseContract

interface AboutContract {
    interface View : BaseContract.View {
        fun setVersionAndBuild(version: String, build: String)
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun onPortalClicked()
    }
}
