/*
 * Defines a paged list screen over Realm results. The view renders an OrderedRealmCollection or an
 * empty state, and reports reaching the last row and retry taps back to the presenter.
 */
package com.obtavan.netnanny.screens.list

import com.obtavan.netnanny.screens.base.BaseContract
import io.realm.OrderedRealmCollection
import io.realm.RealmObject

interface ListContract {
    interface Presenter<T : RealmObject> : BaseContract.Presenter<View<T>> {
        /**
         * Receives the last bound row's position as offset, together with that row's item.
         */
        fun onEndScrolled(offset: Int, item: T)

        fun onRetryButtonClicked()
    }

    interface View<T : RealmObject> : BaseContract.View {
        /**
         * Resource ids; null hides the matching empty-state element.
         */
        val emptyText: Int?
        val emptyButtonText: Int?
        val emptyImage: Int?

        fun bindData(data: OrderedRealmCollection<T>)
        fun showEmptyView(value: Boolean)
        fun showLoaderIndicator(value: Boolean)
    }
}
