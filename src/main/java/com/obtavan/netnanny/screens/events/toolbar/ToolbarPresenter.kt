/*
 * Handles taps on the events screen toolbar and its menu. Most handlers forward the navigation to
 * mainPresenter and then record a DataCollectionController event. GlobalStates expireState and
 * premiumState decide whether some destinations open at all. onStart binds a live, name-sorted
 * list of children to the view. It also pushes the access request count and the expiry flag to the
 * view on the main thread, keeping both subscriptions in compositeDisposable.
 */
package com.obtavan.netnanny.screens.events.toolbar

import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.controllers.ParentController
import com.obtavan.netnanny.core.model.AccessRequest
import com.obtavan.netnanny.core.model.NamedLocation
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.screens.base.BasePresenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm
import io.realm.Sort

import ru.escapetech.zift.parent.R

class ToolbarPresenter(override val view: ToolbarContract.View) : BasePresenter<ToolbarContract.View>(), ToolbarContract.Presenter {
    override fun onAppAdvisorClicked() {
        // mainPresenter is nullable, so navigation is skipped when it is absent, but the analytics
        // event below is still sent.
        mainPresenter?.doUrlClicked("https://vendor.example/parent-portal/app-advisor/")

        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_FEED_APP_ADVISOR)
    }

    override fun onMenuClicked() {
        view.displayMenu(ParentController.isSubscriptionAvailable,
                         ParentController.isSubscriptionDisabled,
                         GlobalStates.expireState.value ?: false)
    }

    override fun onMenuAddChildClicked() {
        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_MENU_ADD_CHILD)
    }

    override fun onMenuBuyNetNannyClicked() {
        mainPresenter?.doSubscription()

        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_BUY_NN)
    }

    override fun onMenuManageGeneralSettingsClicked() {
        mainPresenter?.doGeneralSettings()

        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_MENU_GENERAL_SETTINGS)
    }

    override fun onMenuInstallsManagementClicked() {
        mainPresenter?.doInstalls()

        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_MANAGE_INSTALLS)
    }

    override fun onMenuLocationsManagementClicked() {
        // Uses a synchronous findAll so the count is known before choosing between the dialog and
        // the locations screen.
        val namedLocations = Realm.getDefaultInstance().where(NamedLocation::class.java).findAll()

        // Without any named locations there is nothing to manage, so explain that instead
        if (namedLocations.size == 0) {
            view.displayInfoDialog(getString(R.string.no_name_locations_exists_), getString(R.string.our_locations))
        } else {
            mainPresenter?.doNamedLocations()
        }

        // Sent whether the dialog or the locations screen was shown.
        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_MANAGE_LOCATIONS)
    }

    override fun onMenuRequestsManagementClicked() {
        // Access requests are only reachable with an active (non-expired) premium state
        if (GlobalStates.premiumState.value == true && GlobalStates.expireState.value == false) {
            // A null in either state fails its comparison, so nothing opens until both are known.
            // Unlike most items, this one records no event.
            mainPresenter?.doAccessRequests()
        }
    }

    override fun onMenuTroubleshootingClicked() {
        mainPresenter?.doUrlClicked(
                "https://shop.vendor.example/mv90scrhkftd485comr6cs7d/?utm_source=parentApp&utm_medium=android")

        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_TROUBLESHOOTING)
    }

    override fun onMenuHelpClicked() {
        mainPresenter?.doUrlClicked("https://vendor.example/support/")

        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_MENU_HELP)
    }

    override fun onMenuAboutClicked() {
        mainPresenter?.doAbout()

        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_MENU_ABOUT)
    }

    override fun onChildClicked(user: User) {
        // Requires expireState to be exactly false, so a null state blocks opening the child.
        // onMenuClicked treats null as not expired instead. The event is sent either way.
        if (GlobalStates.expireState.value == false) {
            mainPresenter?.doChildClicked(user.id)
        }

        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_FEED_CHILD)
    }

    override fun onStart() {
        super.onStart()
        // findAllAsync returns results that fill in later, and the view receives them right away.
        // The sort key reaches into the nested baseInfo object.
        view.bindChildren(Realm.getDefaultInstance().where(User::class.java).apply {
            sort("baseInfo.name", Sort.ASCENDING)
        }.findAllAsync())
        // Every changeset is mapped to the total number of AccessRequest rows and not to the
        // number of changed rows. The count is then delivered on the main thread.
        compositeDisposable.add(Realm.getDefaultInstance().where(AccessRequest::class.java).findAllAsync()
                .asChangesetObservable().map { t -> t.collection.size }.observeOn(AndroidSchedulers.mainThread()).subscribe {
                    view.setNewAccessRequestsCount(it)
                })

        // addAll is given a single disposable here. Each expiry value reaches setExpired on the
        // main thread.
        compositeDisposable.addAll(GlobalStates.expireState.observeOn(AndroidSchedulers.mainThread()).subscribe {
            view.setExpired(it)
        })
    }
}
