/*
 * Shows a child's devices as a list and lets the parent pick which device is primary. The list
 * data comes from the devices link on the child's User record, and a query for devices whose
 * owners include the child is given to ListPresenter as its empty selector. onStart watches the
 * User record and keeps detached copies of its devices. It then picks the primary device by
 * matching the status's primary device id and shows it. Choosing a device from the menu updates
 * the view first and then calls ChildrenController with the new device id.
 */
package com.obtavan.netnanny.screens.devicesandstatus

import com.obtavan.netnanny.core.controllers.ChildrenController
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.controllers.DataCollectionController.Event
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.core.model.UserDevice
import com.obtavan.netnanny.screens.list.ListPresenter
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmQuery

class DevicesAndStatusPresenter(
        override val view: DevicesAndStatusContract.View,
        childId: String
) :
        ListPresenter<UserDevice>(view, childId),
        DevicesAndStatusContract.Presenter {

    override val modelClass = UserDevice::class.java

    override val isTimeDecorated = false

    /**
     * Read once when the presenter is built; it is null if no User has this id.
     */
    override val customData: RealmList<UserDevice>? = Realm.getDefaultInstance().where(User::class.java)
        .equalTo("id", childId)
        .findFirst()
        ?.devices

    override val customEmptySelector: RealmQuery<UserDevice> = Realm.getDefaultInstance().where(modelClass)
        .contains("owners.id", childId)

    /**
     * Set only by the observer in onStart, so it stays null until the first emission.
     */
    private var devices: List<UserDevice>? = null

    private var primaryDevice: UserDevice? = null

    override fun onRefreshButtonClicked() {
        DataCollectionController.sendEvent(Event.BUTTON_EDIT_CHILD_REFRESH)
    }

    override fun onSelectPrimaryDeviceClicked() {
        // Before devices are loaded no menu opens, but the event below is still sent.
        devices?.let { view.displayDevicesMenu(it) }
        DataCollectionController.sendEvent(Event.BUTTON_EDIT_CHILD_PRIMARY)
    }

    override fun onPrimaryDeviceChanged(device: UserDevice) {
        view.showPrimaryDevice(device)
        ChildrenController.updateChildPrimaryDevice(childId, device.id)
    }

    override fun onManageInstallsClicked() {
        mainPresenter?.doInstalls()
    }

    override fun onStart() {
        super.onStart()
        // If no User matches, the safe-call chain ends at null and nothing is subscribed or added
        // to compositeDisposable.
        Realm.getDefaultInstance().where(User::class.java).equalTo("id", childId).findFirst()
                ?.asChangesetObservable<User>()
                ?.map { it.`object` }
                ?.doOnNext { user ->
                    // Detached copies so the list stays usable after the Realm is closed
                    devices = user.devices?.let { Realm.getDefaultInstance().use { r -> r.copyFromRealm(it) } }
                    // Example: with devices A and B and primaryDeviceId equal to B's id, B is
                    // chosen; if the id is null or matches neither, null is passed to
                    // showPrimaryDevice.
                    primaryDevice = devices?.firstOrNull { it.id == user.status?.primaryDeviceId }
                    view.showPrimaryDevice(primaryDevice)
                }
                ?.subscribe()
                ?.let { compositeDisposable.add(it) }
    }
}
