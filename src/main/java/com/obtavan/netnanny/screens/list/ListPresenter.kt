/*
 * Base presenter for lists of one child's Realm records, bound to the view newest first with an
 * empty view driven by a second query. onStart starts the optional paginator, binds a live query
 * on userId equal to childId, and observes changes to the second query to toggle the empty view.
 * Subclasses narrow both queries through the selector hooks, or replace them with customData and
 * customEmptySelector.
 */
package com.obtavan.netnanny.screens.list

import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.controllers.Paginator
import com.obtavan.netnanny.core.model.HasTime
import com.obtavan.netnanny.events.Event
import com.obtavan.netnanny.events.GetDataFinished
import com.obtavan.netnanny.screens.base.BasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.OrderedRealmCollection
import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.Sort

abstract class ListPresenter<T : RealmObject>(override val view: ListContract.View<T>,
                                              protected val childId: String)
    : BasePresenter<ListContract.View<T>>(), ListContract.Presenter<T> where T : HasTime {

    abstract val modelClass: Class<T>

    /**
     * Extra conditions added to both the bound list and the empty-state query, by calling the
     * lambda on the query in place.
     */
    protected open val additionalSelector: ((RealmQuery<T>) -> RealmQuery<T>)? = null
    /**
     * Applied only to the bound list, so records it filters out still make the list count as not
     * empty.
     */
    protected open val additionalSelectorForNotEmptyState: ((RealmQuery<T>) -> RealmQuery<T>)? = null
    protected open val customEmptySelector: RealmQuery<T>? = null
    protected open val customData: OrderedRealmCollection<T>? = null

    /**
     * When null, paging, retry and end-of-scroll do nothing beyond showing the loader.
     */
    internal open val paginator: Paginator<T>? = null
    protected open val isTimeDecorated = true

    override fun onAuthStateChanged(authenticated: Boolean) {
        super.onAuthStateChanged(authenticated)
        if (authenticated) {
            paginator?.start()
        }
    }


    override fun onRetryButtonClicked() {
        paginator?.start()
        view.showLoaderIndicator(true)
    }

    override fun onEndScrolled(offset: Int, item: T) {
        paginator?.onEndScrolled(item)
    }

    protected open fun emptyStateChanged(isEmpty: Boolean) {
        view.showEmptyView(isEmpty)
    }

    override fun onStart() {
        super.onStart()
        paginator?.start()
        // A non-null customData is bound unchanged, so the selectors and the sort below don't
        // touch it.
        view.bindData(customData ?: Realm.getDefaultInstance()
                .where(modelClass)
                .equalTo("userId", childId)
                .apply {
                    additionalSelector?.invoke(this)
                    additionalSelectorForNotEmptyState?.invoke(this)
                    if (isTimeDecorated) {
                        sort("time", Sort.DESCENDING)
                    }
                }
                .findAll())

        // Emptiness comes from customEmptySelector or the childId query, and additionalSelector is
        // applied to either one. Each changeset maps to isEmpty and reaches emptyStateChanged on
        // the main thread.
        compositeDisposable.add((customEmptySelector ?: Realm.getDefaultInstance()
                .where(modelClass)
                .equalTo("userId", childId))
                .apply { additionalSelector?.invoke(this) }
                .findAll()
                .asChangesetObservable()
                .map { it.collection.isEmpty() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { emptyStateChanged(it) })
    }

    override fun onStop() {
        super.onStop()
        paginator?.dispose()
    }

    override fun onEvents(events: Set<Event>) {
        super.onEvents(events)
        events.forEach {
            when (it) {
                is GetDataFinished -> {
                    view.showLoaderIndicator(false)
                    // The event is removed from GlobalStates once it has hidden the loader.
                    GlobalStates.removeEvent(it)
                }
            }
        }
    }
}
