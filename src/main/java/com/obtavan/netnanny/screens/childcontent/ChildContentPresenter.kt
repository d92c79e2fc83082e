/*
 * Presents a child's content screen: it keeps the selected tab and whether a tab is expanded,
 * forwards tab choices to the view and profile clicks to the main presenter, and records an
 * analytics event for each user action through sendEvent. onStart subscribes to the child's User
 * record in Realm and to the global premium state, and adds both subscriptions to
 * compositeDisposable so their values reach the view on the main thread. onBackPressed depends on
 * the expanded flag, so the view must report expansion through onTabExpanded for back to collapse
 * the tab first.
 */
package com.obtavan.netnanny.screens.childcontent

import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.controllers.DataCollectionController.Event
import com.obtavan.netnanny.core.controllers.DataCollectionController.sendEvent
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.screens.base.BasePresenter
import com.obtavan.netnanny.screens.childcontent.ChildContentContract.Tab
import com.obtavan.netnanny.screens.childcontent.ChildContentContract.Tab.*
import com.obtavan.netnanny.screens.main.MainContract

import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm

class ChildContentPresenter(override val view: ChildContentContract.View, private val childId: String) : BasePresenter<ChildContentContract.View>(), ChildContentContract.Presenter {
    
    /**
     * Set only by onTabExpanded; while true, a back press collapses the tab instead of being
     * passed on.
     */
    private var isTabExpanded = false
    /**
     * Starts at SEARCHES, so onSeeMoreClicked reports the searches event until another tab is
     * chosen.
     */
    private var selectedTab = SEARCHES
    
    override fun onChildProfileClicked() {
        mainPresenter?.doChildProfileClicked(childId)
        sendEvent(Event.BUTTON_CHILD_PROFILE_SETTINGS)
    }
    
    override fun onTabSelected(value: Tab) {
        this.selectedTab = value
        view.showTab(childId, value)
    }
    
    override fun onSeeMoreClicked() {
        when (selectedTab) {
            SEARCHES -> sendEvent(Event.BUTTON_SEARCHES_SEE_MORE)
            SCREEN_TIME -> sendEvent(Event.BUTTON_SCREEN_TIME_SEE_MORE)
            ALERT -> sendEvent(Event.BUTTON_BLOCKS_ALERTS_SEE_MORE)
            LOCATION -> sendEvent(Event.BUTTON_LOCATION_SEE_MORE)
            else -> {
                //nothing
            }
        }
    }
    
    /**
     * Any expansion records the location history event, whichever tab is selected.
     */
    override fun onTabExpanded(value: Boolean) {
        this.isTabExpanded = value
        if (value) {
            sendEvent(Event.BUTTON_LOCATION_HISTORY)
        }
    }
    
    override fun onBackPressed(): Boolean {
        return if (isTabExpanded) {
            // Returning true marks the back press as consumed, because it only collapsed the tab.
            view.collapseTab()
            true
        } else {
            super.onBackPressed()
        }
    }
    
    override fun onStart() {
        super.onStart()
        // If no User with this id exists, findFirst yields null and the safe calls skip the
        // subscription, so showUser is not called.
        Realm.getDefaultInstance()
            .where(User::class.java)
            .equalTo("id", childId)
            .findFirst()
            ?.asFlowable<User>()
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe {u ->
                view.showUser(u)
            }?.let {
                compositeDisposable.add(it)
            }
        
        (GlobalStates.premiumState
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { b ->
                view.setPremium(b)
                // The blur is shown exactly when the premium flag is false.
                view.setBlur(b.not())
            }).let {
            compositeDisposable.add(it)
        }
        
        sendEvent(Event.SCREEN_CHILD_PROFILE)
    }
    
    
}
