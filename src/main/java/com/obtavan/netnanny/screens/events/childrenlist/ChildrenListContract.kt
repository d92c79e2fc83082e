/*
 * Pairs a view that receives a list of child id strings with a presenter bound to that view.
 */
package com.obtavan.netnanny.screens.events.childrenlist

import com.obtavan.netnanny.screens.base.BaseContract

interface ChildrenListContract {
    interface View : BaseContract.View {
        fun bindChildren(children: List<String>)
    }

    interface Presenter : BaseContract.Presenter<View>
}
