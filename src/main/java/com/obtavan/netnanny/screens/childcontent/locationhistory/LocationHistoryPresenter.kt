/*
 * Drives the location history screen: it follows the child's newest stored location on the map
 * until the user takes over the camera, and pages the history list only while the panel is
 * expanded. onStart clears cached history, requests fresh data and subscribes to three Realm
 * result sets, and each subscription is added to compositeDisposable. The autoPosition flag is
 * shared by the refresh, camera, timer and stop paths. locationOnMapNamedLocationId links the map
 * to named-location changes.
 */
package com.obtavan.netnanny.screens.childcontent.locationhistory

import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.controllers.ChildrenController
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.controllers.LocationsController
import com.obtavan.netnanny.core.controllers.Paginator
import com.obtavan.netnanny.core.inRealmAsync
import com.obtavan.netnanny.core.model.HistoryLocation
import com.obtavan.netnanny.core.model.Include
import com.obtavan.netnanny.core.model.NamedLocation
import com.obtavan.netnanny.core.model.UserDevice
import com.obtavan.netnanny.core.model.UserStatus
import com.obtavan.netnanny.events.Event
import com.obtavan.netnanny.events.ReloadHistoryLocationsEvent
import com.obtavan.netnanny.screens.list.ListPresenter
import com.obtavan.netnanny.utils.delay

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.Sort

class LocationHistoryPresenter(override val view: LocationHistoryContract.View, childId: String) :
	ListPresenter<HistoryLocation>(view, childId), LocationHistoryContract.Presenter {

	override val modelClass
		get() = HistoryLocation::class.java

	/**
	 * While true, bindToLastLocationFromDB recentres the map. A camera move or list tap clears it.
	 * Refresh, onStop or the 30-second timer set it again.
	 */
	private var autoPosition: Boolean = true
	/**
	 * Keys from the latest named-location changeset, used by onMarkerClicked to check that a
	 * marker's named location still exists.
	 */
	private var namedLocationsIds: List<String> = listOf()
	private var isLocationHistoryExpanded = false

	/**
	 * Named location of the point on the map. If it vanishes from the named-location results, the
	 * map rebinds to the newest point.
	 */
	private var locationOnMapNamedLocationId: String? = null

	/**
	 * Kept so that each new interaction cancels the pending timer before starting a fresh one.
	 */
	private var resetAutoPositionDisposable: Disposable? = null

	override fun emptyStateChanged(isEmpty: Boolean) {
		super.emptyStateChanged(isEmpty)
		bindToLastLocationFromDB()
	}

	override fun onRefreshClicked() {
		view.setAutoPosition(true)
		autoPosition = true
		bindToLastLocationFromDB()
	}

	override fun onCameraMoved() {
		view.setAutoPosition(false)
		autoPosition = false
		startResetAutoPositionDisposable()
	}

	/**
	 * Copying out of Realm hands the view a detached object. The isValid check skips entries whose
	 * Realm object is no longer valid.
	 */
	override fun onLocationClicked(location: HistoryLocation, index: Int) {
		onCameraMoved()
		if (location.isValid()) {
			Realm.getDefaultInstance().copyFromRealm(location)?.let {
				locationOnMapNamedLocationId = it.namedLocationId
				view.showLocationOnMap(it, true, index)
			}
		}
		startResetAutoPositionDisposable()
	}

	override fun onMarkerClicked(location: HistoryLocation) {
		// For example, namedLocationId "a" present in namedLocationsIds edits "a" with true. If it
		// is absent or null, location.id is passed with false.
		val knownNamedLocationId = location.namedLocationId?.takeIf { namedLocationsIds.contains(it) }
		mainPresenter?.doEditNamedLocation(knownNamedLocationId ?: location.id, knownNamedLocationId != null)
	}

	override fun onOurLocationsCLicked() {
		LocationsController.getNamedLocations()
		mainPresenter?.doNamedLocations()
	}

	/**
	 * Collapsing also makes the paginator property return null, so onEvents ignores reload events
	 * until the panel is expanded again.
	 */
	override fun onLocationHistoryExpanded(value: Boolean) {
		isLocationHistoryExpanded = value
		if (value) {
			innerPaginator.start()
		} else {
			innerPaginator.dispose()
		}
	}

	// Turns automatic camera positioning back on 30 seconds after the last user interaction
	private fun startResetAutoPositionDisposable() {
		resetAutoPositionDisposable?.dispose()
		resetAutoPositionDisposable = delay(30000L) {
			autoPosition = true
			view.setAutoPosition(true)
		}
	}

	/**
	 * This does nothing unless autoPosition is true. It picks this child's record with the
	 * greatest time and copies it so the object outlives the closed Realm.
	 */
	private fun bindToLastLocationFromDB() {
		if (autoPosition) {
			Realm.getDefaultInstance().use { realm ->
				realm
					.where(HistoryLocation::class.java)
					.equalTo("userId", childId)
					.sort("time", Sort.DESCENDING)
					.findFirst()
					?.let {
						val location = realm.copyFromRealm(it)
						locationOnMapNamedLocationId = location.namedLocationId
						view.showLocationOnMap(location, false, null)
					}
			}
		}
	}

	override fun onStart() {
		super.onStart()

		// Drop the locally cached history locations of this child
		inRealmAsync { realm ->
			realm.where(HistoryLocation::class.java)
				.equalTo("userId", childId)
				.findAll()
				?.deleteAllFromRealm()
		}

		LocationsController.getNamedLocations()
		ChildrenController.getForChildren(listOf(childId), listOf(Include.LATEST_LOCATION))

		val namedLocationsResults = Realm.getDefaultInstance().where(NamedLocation::class.java).findAllAsync()
		namedLocationsResults.asChangesetObservable()
			.observeOn(AndroidSchedulers.mainThread())
			.bind()
			?.subscribe { list ->
				val namedLocations = list?.map { it.objectId to it }?.toMap() ?: mapOf()
				namedLocationsIds = namedLocations.keys.toList()
				// This fires when the named location behind the shown point is no longer among the
				// results.
				locationOnMapNamedLocationId?.let {
					if (!namedLocations.containsKey(it))
						bindToLastLocationFromDB()
				}
				view.setNamedLocations(namedLocations)
			}?.let { compositeDisposable.add(it) }

		val devicesResults = Realm.getDefaultInstance().where(UserDevice::class.java).findAllAsync()
		devicesResults.asChangesetObservable()
			.observeOn(AndroidSchedulers.mainThread())
			.bind()
			?.subscribe { list ->
				val devices = list?.map { it.objectId to it }?.toMap() ?: mapOf()
				view.setDevices(devices)
			}?.let { compositeDisposable.add(it) }

		val userStatusResults = Realm.getDefaultInstance().where(UserStatus::class.java).findAllAsync()
		userStatusResults.asChangesetObservable()
			.observeOn(AndroidSchedulers.mainThread())
			.bind()
			?.subscribe { list ->
				val userStatus = list?.map { it.objectId to it }?.toMap() ?: mapOf()
				view.setUserStatus(userStatus)
			}?.let { compositeDisposable.add(it) }

		// The map stub is shown whenever premium state emits false.
		GlobalStates.premiumState.observeOn(AndroidSchedulers.mainThread())
			.subscribe { view.showMapStub(!it) }.apply { compositeDisposable.add(this) }

		// Reload events already queued at start are discarded rather than handled in onEvents.
		GlobalStates.events.value?.filterIsInstance<ReloadHistoryLocationsEvent>()?.forEach {
			GlobalStates.removeEvent(it)
		}

		DataCollectionController.sendEvent(DataCollectionController.Event.TAB_LOCATION)
	}

	override fun onStop() {
		super.onStop()
		// The next start recentres on the newest location, and the view's map is cleared now.
		autoPosition = true
		view.showLocationOnMap(null, false, null)
	}

	override fun onEvents(events: Set<Event>) {
		super.onEvents(events)
		events.forEach {
			if (it is ReloadHistoryLocationsEvent) {
				// paginator is null while collapsed, so the reload is skipped, but the event is
				// removed either way.
				paginator?.start()
				GlobalStates.removeEvent(it)
			}
		}
	}

	override val paginator: Paginator<HistoryLocation>?
		get() = if (isLocationHistoryExpanded) innerPaginator else null

	/**
	 * Both the empty-state query and the paginator exclude the HistoryLocation whose id equals
	 * childId.
	 */
	override val additionalSelectorForNotEmptyState: (RealmQuery<HistoryLocation>) -> RealmQuery<HistoryLocation>
		get() = { realmQuery -> realmQuery.notEqualTo("id", childId) }


	private val innerPaginator = Paginator(
		childId,
		modelClass,
		{ LocationsController.getHistoryLocations(childId, it, false) },
		{ LocationsController.getHistoryLocations(childId, it, true) }
	).apply {
		forceUseCurrentDate = true
		additionalSelector = { realmQuery -> realmQuery.notEqualTo("id", childId) }
	}
}
