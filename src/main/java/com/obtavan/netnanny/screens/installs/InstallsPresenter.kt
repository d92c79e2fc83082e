/*
 * Connects the installed-devices view to Realm and to device removal. onStart binds a live device
 * query to the list and keeps a separate subscription that reports the device count against the
 * stored Parent's seat count. A remove tap only opens a confirmation dialog. The deletion happens
 * in onResult, after the remove action comes back.
 */
package com.obtavan.netnanny.screens.installs

import android.content.Intent
import com.obtavan.netnanny.core.controllers.ChildrenController
import com.obtavan.netnanny.core.model.Parent
import com.obtavan.netnanny.core.model.UserDevice
import com.obtavan.netnanny.screens.base.BasePresenter
import com.obtavan.netnanny.screens.base.DialogData
import io.realm.Realm
import ru.escapetech.zift.parent.R

class InstallsPresenter(
    override val view: InstallsContract.View
) : BasePresenter<InstallsContract.View>(), InstallsContract.Presenter {

    override fun onRemoveClicked(device: UserDevice) {
        // device.id is handed to the dialog as its payload, so the confirmation can tell which
        // device to delete.
        view.displayDialogRequest(
            DialogData(
                device.name,
                getString(R.string.remove_device_confirmation),
                listOf(
                    DialogData.ActionData(getString(R.string.remove), DialogData.ActionData.ACTION_REMOVE),
                    DialogData.ActionData(getString(R.string.cancel), DialogData.ActionData.ACTION_CANCEL)
                ),
                device.id
            )
        )
    }

    override fun onStart() {
        super.onStart()

        // findAllAsync returns a collection that is empty at first and fills in when the query
        // finishes. The auto-updating adapter shows the rows once they load.
        val devices = Realm.getDefaultInstance().where(UserDevice::class.java).findAllAsync()

        view.bindDevices(devices)

        // A second async query drives only the counter. Every changeset, including the initial
        // load, emits the current size. The disposable is held in compositeDisposable.
        compositeDisposable.add(
            Realm.getDefaultInstance()
                .where(UserDevice::class.java)
                .findAllAsync().asChangesetObservable()
                .map { it.collection.size }
                .subscribe { count ->
                    val parent = Realm.getDefaultInstance().where(Parent::class.java).findFirst()
                    // The limit comes from the first stored Parent, or 0 if there is none. For
                    // example, two devices and no Parent read "2/0".
                    view.showCountAndLimit(count, parent?.seatCount ?: 0)
                }
        )
    }

    override fun onResult(requestCode: Int, result: String?, resultIntent: Intent?, error: Throwable?) {
        super.onResult(requestCode, result, resultIntent, error)

        // Removal confirmed; the result carries the device id
        if (requestCode == DialogData.ActionData.ACTION_REMOVE) {
            // Deletion goes through ChildrenController. This presenter does not edit the list,
            // which changes only through the live queries set up in onStart.
            ChildrenController.deleteDevice(result ?: "")
        }
    }

}
