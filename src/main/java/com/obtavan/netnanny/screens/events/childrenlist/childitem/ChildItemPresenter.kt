/*
 * Presenter for one child entry in the children list. onStart runs an asynchronous Realm query for
 * the User whose id equals childId and shows each valid result on the main thread. It also passes
 * GlobalStates.expireState to view.setExpired, and both subscriptions go into compositeDisposable.
 * An avatar click asks mainPresenter to open the child and records an analytics event.
 */
package com.obtavan.netnanny.screens.events.childrenlist.childitem

import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.screens.base.BasePresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm
import io.realm.kotlin.where

class ChildItemPresenter(
    override val view: ChildItemContract.View,
    private val childId: String
) : BasePresenter<ChildItemContract.View>(), ChildItemContract.Presenter {

    /**
     * Holds the last valid User from the Realm subscription in onStart, and stays null until the
     * first result arrives.
     */
    private var user: User? = null

    override fun onUserAvatarClicked() {
        // Navigation to the child is only allowed while the subscription is known to be active
        if(GlobalStates.expireState.value == false) {
            mainPresenter?.doChildClicked(childId)
        }
        // Sent on every click, including when navigation was skipped because the state was true or
        // unset.
        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_FAMILY_OVERVIEW_AVATAR)
    }

    override fun onStart() {
        super.onStart()
        // findFirstAsync returns an object that stays invalid until the query finishes, so the
        // isValid filter keeps an unloaded User from reaching the view.
        Realm.getDefaultInstance()
            .where<User>()
            .equalTo("id", childId)
            .findFirstAsync()
            ?.asFlowable<User>()
            ?.filter(User::isValid)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe {
                user = it
                view.showUser(it)
            }
            ?.let(compositeDisposable::add)
        GlobalStates.expireState.observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                view.setExpired(it)
            }
            .also { compositeDisposable.addAll(it) }
    }
}
