/*
 * On start, subscribes asynchronously to all stored users sorted by name, ascending. On each
 * change set that holds at least one user, it passes their ids in that order to the view. The
 * subscription is added to the shared disposable container.
 */
package com.obtavan.netnanny.screens.events.childrenlist

import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.screens.base.BasePresenter
import io.realm.Realm
import io.realm.Sort

class ChildrenListPresenter(override val view: ChildrenListContract.View) :
    BasePresenter<ChildrenListContract.View>(), ChildrenListContract.Presenter {
    override fun onStart() {
        super.onStart()
        compositeDisposable.add(
            Realm.getDefaultInstance().where(User::class.java)
                .apply {
                    sort("baseInfo.name", Sort.ASCENDING)
                }
                .findAllAsync()
                .asChangesetObservable()
                .subscribe {
                    if (it.collection.isNotEmpty()) {
                        view.bindChildren(it.collection.map { it.id })
                    }
                }
        )
    }
}
