/*
 * Drives a screen that either edits an existing named location or saves a history location as a
 * new named location, depending on the second constructor argument. onStart clears stale location
 * events, loads the children and the chosen location from Realm, and fills the form. Each user
 * action updates a local field. onSaveClicked builds per-child alert settings and passes them to
 * LocationsController. The flags inEditProcess and inRemoveProcess lock the controls until
 * onEvents receives a NamedLocationChangedServiceEvent, while a NamedLocationChanged event closes
 * the screen. The form fields and busy flags go through saved state, and a save that was in
 * progress is sent again on restore.
 */
package com.obtavan.netnanny.screens.namedlocationsedit

import android.content.Intent

import com.obtavan.netnanny.api.model.AlertSettings
import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.controllers.LocationsController
import com.obtavan.netnanny.core.model.HistoryLocation
import com.obtavan.netnanny.core.model.NamedLocation
import com.obtavan.netnanny.core.model.UserBaseInfo
import com.obtavan.netnanny.events.Event
import com.obtavan.netnanny.events.NamedLocationChangeError
import com.obtavan.netnanny.events.NamedLocationChanged
import com.obtavan.netnanny.events.NamedLocationChangedServiceEvent
import com.obtavan.netnanny.screens.base.BasePresenter
import com.obtavan.netnanny.screens.base.DialogData
import com.obtavan.netnanny.system.ModelState

import io.realm.Realm

import ru.escapetech.zift.parent.R

class NamedLocationsEditPresenter(
    override val view: NamedLocationsEditContract.View,
    args: Pair<String, Int>
) : BasePresenter<NamedLocationsEditContract.View>(), NamedLocationsEditContract.Presenter {

    //Init
    private var locationId: String = args.first
    /**
     * A second value of 1 means locationId is a NamedLocation to edit; any other value treats it
     * as a HistoryLocation id.
     */
    private var isNamedLocation: Boolean = args.second == 1
    /**
     * These are detached copies filled by onStart, and only the one matching isNamedLocation is
     * used. onSaveClicked takes its coordinates from that copy.
     */
    private var namedLocation: NamedLocation? = null
    private var historyLocation: HistoryLocation? = null
    /**
     * This list stays empty until onStart, so a family dialog or alert list built earlier has no
     * entries.
     */
    private var children: List<UserBaseInfo> = emptyList()

    //States
    private var name: String? = null
    /**
     * These flags are set when a save or remove is requested and cleared by
     * NamedLocationChangedServiceEvent. While either is set, the controls are disabled and
     * onSaveClicked does nothing.
     */
    private var inEditProcess: Boolean = false
    private var inRemoveProcess: Boolean = false
    /**
     * The radius is only saved and restored; it defaults to 30.
     */
    private var radius: Int = 30

    private var alertArrived: Boolean = false
    private var alertLeaved: Boolean = false
    /**
     * These are the ids the alerts apply to. When their count equals the number of children, the
     * selection counts as the whole family.
     */
    private var checkedIds: List<String>? = null

    private fun updateView() {
        view.setName(name)
        view.setAlertArrived(alertArrived)
        view.setAlertLeaved(alertLeaved)
    }

    private fun updateControlsEnabled() {
        // Save needs a non-blank name and no work in progress. For example, a name of "  " keeps
        // Save disabled.
        view.setControlsEnabled(!inEditProcess && !inRemoveProcess)
        view.setSaveEnabled(
            name != null && name?.isBlank() == false && !inEditProcess && !inRemoveProcess
        )
    }

    //Controls

    override fun onNameChanged(name: String) {
        // Only a real change to the name re-evaluates the enabled state.
        if (this.name != name) {
            this.name = name
            updateControlsEnabled()
        }
    }

    override fun onAlertArrivedChanged(checked: Boolean) {
        if (alertArrived != checked) {
            view.setAlertArrived(checked)
            alertArrived = checked
        }
    }

    override fun onAlertLeavedChanged(checked: Boolean) {
        if (alertLeaved != checked) {
            view.setAlertLeaved(checked)
            alertLeaved = checked
        }
    }

    override fun onFamilyClicked() {
        // A child is shown as checked only if its id is in checkedIds, so a null selection shows
        // every child unchecked.
        view.displayFamilyDialog(children.map { it to (checkedIds?.contains(it.id) == true) })
    }

    override fun onFamilySelected(checkedIds: List<String>?) {
        if (this.checkedIds != checkedIds) {
            this.checkedIds = checkedIds
            // An id with no loaded child maps to an empty name rather than being dropped, so names
            // keeps the same length as checkedIds.
            val names = checkedIds?.map { id ->
                children.firstOrNull { it.id == id }?.name ?: ""
            } ?: emptyList()
            // With 3 children and 3 checked ids, whole is true. A null selection gives null ==
            // size, which is false even when there are 0 children.
            view.setFamily(names, checkedIds?.size == children.size)
        }
    }

    override fun onRemoveLocationClicked() {
        // 1080 confirms the removal (handled in onResult), 1010 cancels
        view.displayDialogRequest(
            DialogData(
                null,
                getString(R.string.remove_this_named_location),
                listOf(
                    DialogData.ActionData(
                        getString(R.string.remove),
                        DialogData.ActionData.ACTION_REMOVE
                    ),
                    DialogData.ActionData(
                        getString(R.string.cancel),
                        DialogData.ActionData.ACTION_CANCEL
                    )
                ),
                null
            )
        )
    }

    override fun onClearClicked() {
        view.clear()
    }

    override fun onSaveClicked() {
        val name = name
        // The location for the current mode must have been loaded by onStart; otherwise nothing is
        // saved.
        val selected = (isNamedLocation && namedLocation != null) || (!isNamedLocation && historyLocation != null)
        if (!inEditProcess && !inRemoveProcess && selected && name != null && !name.isBlank()) {
            inEditProcess = true
            updateControlsEnabled()
            // Each child gets one AlertSettings entry. It receives the enabled alerts when the
            // whole family is selected or its id is checked. For example, with children a and b,
            // checkedIds [a], alertArrived true and alertLeaved false, the result is a(true,false)
            // and b(false,false).
            val alerts = children.mapIndexed { _, child ->
                val arrived = (checkedIds?.size == children.size || checkedIds?.contains(child.id) == true) && alertArrived
                val leaved = (checkedIds?.size == children.size || checkedIds?.contains(child.id) == true) && alertLeaved
                AlertSettings(child.id, arrived, leaved)
            }
            if(isNamedLocation) {
                // This value is non-null here because the selected check required it.
                val namedLocation = namedLocation!!
                // This updates the record under locationId, keeping its stored coordinates,
                // accuracy and action, and passes a null address.
                LocationsController.addOrUpdateNamedLocation(
                    locationId, name, namedLocation.latitude, namedLocation.longitude, namedLocation.accuracy,
                    namedLocation.action, null, alerts, null
                )
            } else {
                val historyLocation = historyLocation!!
                // With a null id, this adds a new record with accuracy 30 and the history address,
                // passing the history id as the last argument.
                LocationsController.addOrUpdateNamedLocation(
                    null, name, historyLocation.latitude, historyLocation.longitude, 30f,
                    null, historyLocation.address, alerts, this.historyLocation?.id
                )
            }
        }
        // This event is sent on every tap, whether or not a save was started.
        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_EDIT_LOCATION_DONE)
    }

    override fun onCancelClicked() {
        // Nothing happens when mainPresenter is null.
        mainPresenter?.onBackPressed()
    }

    //Events

    override fun onStart() {
        // Location events left in GlobalStates from earlier are removed, so an old
        // NamedLocationChanged cannot close this screen once events are delivered.
        super.onStart()
        //Clean old events
        val events = GlobalStates.events.value?.filter { it is NamedLocationChangeError ||
                it is NamedLocationChanged ||
                it is NamedLocationChangedServiceEvent }
        events?.forEach{
            GlobalStates.removeEvent(it)
        }

        // Children remain Realm query results. Each location is copied out with copyFromRealm into
        // an unmanaged object.
        children = Realm.getDefaultInstance().where(UserBaseInfo::class.java).findAll()
        if(isNamedLocation) {
            val location = Realm.getDefaultInstance().where(NamedLocation::class.java).equalTo("id", locationId).findFirst()
            if(location != null) {
                namedLocation = Realm.getDefaultInstance().copyFromRealm(location)
                name = location.name
                view.setName(location.name)
                if(namedLocation?.address != null) {
                    view.setAddress(namedLocation?.address ?: "")
                } else {
                    // Without an address, the view shows the coordinates, for example "55.7,
                    // 37.6".
                    view.setAddress("${namedLocation?.latitude}, ${namedLocation?.longitude}")
                }
                alertLeaved = namedLocation?.exit ?: false
                alertArrived = namedLocation?.enter ?: false
                // The selection starts from the ids stored on the location.
                checkedIds = namedLocation?.childrenIds?.toList()
                val names = checkedIds?.map { id ->
                    children.firstOrNull { it.id == id }?.name ?: ""
                } ?: emptyList()
                view.setFamily(names, checkedIds?.size == children.size)
            }
        } else {
            val location = Realm.getDefaultInstance().where(HistoryLocation::class.java).equalTo("id", locationId).findFirst()
            if(location != null) {
                historyLocation = Realm.getDefaultInstance().copyFromRealm(location)
                // A location taken from history starts with every child selected and both alerts
                // on. The name is left unset, so Save stays disabled until the user types one.
                this.checkedIds = children.map { it.id }
                if(historyLocation?.address != null) {
                    view.setAddress(historyLocation?.address ?: "")
                } else {
                    view.setAddress("${historyLocation?.latitude}, ${historyLocation?.longitude}")
                }
                alertArrived = true
                alertLeaved = true
            }
        }
        // The name and both alert flags are pushed to the view after loading.
        updateView()
    }

    override fun onEvents(events: Set<Event>) {
        super.onEvents(events)
        events.forEach {
            when(it) {
                is NamedLocationChanged -> {
                    // A successful change closes the screen.
                    mainPresenter?.onBackPressed()
                    GlobalStates.removeEvent(it)
                }
                is NamedLocationChangedServiceEvent -> {
                    // Both busy flags are cleared, and the form and enabled state are refreshed.
                    inEditProcess = false
                    inRemoveProcess = false
                    updateView()
                    updateControlsEnabled()
                    GlobalStates.removeEvent(it)
                }
            }
        }
    }

    override fun onResult(requestCode: Int, result: String?, resultIntent: Intent?, error: Throwable?) {
        super.onResult(requestCode, result, resultIntent, error)
        when(requestCode) {
            // Only the remove action deletes; any other request code is ignored. The controls are
            // locked before the delete call.
            DialogData.ActionData.ACTION_REMOVE -> {
                inRemoveProcess = true
                updateControlsEnabled()
                updateView()

                // Completion comes back through onEvents as a NamedLocationChangedServiceEvent.
                LocationsController.deleteNamedLocation(locationId)
            }
        }
    }

    //Saved state
    
    override fun onRestoreState(state: ModelState.Reader) {
        // Delete is shown only when editing an existing named location.
        view.setDeleteVisible(isNamedLocation)
        this.name = state.getString(STATE_NAME)
        this.inEditProcess = state.getBoolean(STATE_EDIT_PROCESS) ?: false
        this.inRemoveProcess = state.getBoolean(STATE_REMOVE_PROCESS) ?: false
        this.radius = state.getInt(STATE_RADIUS) ?: 30
        this.alertArrived = state.getBoolean(STATE_ALERT_ARRIVED) ?: false
        this.alertLeaved = state.getBoolean(STATE_ALERT_LEAVED) ?: false
        // An interrupted save is sent again. The flags are cleared first so the guard in
        // onSaveClicked passes, but it still needs the location loaded. An interrupted removal is
        // only cleared, not repeated.
        if(inEditProcess) {
            inEditProcess = false
            inRemoveProcess = false
            onSaveClicked()
        } else if(inRemoveProcess) {
            inEditProcess = false
            inRemoveProcess = false
        }
    }

    override fun onSaveState(state: ModelState.Writer) {
        super.onSaveState(state)
        state[STATE_EDIT_PROCESS] = inEditProcess
        state[STATE_REMOVE_PROCESS] = inRemoveProcess
        // A null name is not written.
        name?.let { state[STATE_NAME] = it }
        state[STATE_RADIUS] = radius
        state[STATE_ALERT_ARRIVED] = alertArrived
        state[STATE_ALERT_LEAVED] = alertLeaved
    }


    /**
     * These are the keys under which the form and busy state are stored in ModelState.
     */
    companion object {
        private const val STATE_EDIT_PROCESS = "editProcess"
        private const val STATE_REMOVE_PROCESS = "removeProcess"
        private const val STATE_NAME = "name"
        private const val STATE_RADIUS = "radius"
        private const val STATE_ALERT_ARRIVED = "alertArrived"
        private const val STATE_ALERT_LEAVED = "alertLeaved"
    }
}
