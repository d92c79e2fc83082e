/*
 * Keeps the app's location data in step with the server's locations API: it fetches history and
 * named locations, and it adds, updates or deletes named locations. Each call runs its network
 * request on the io scheduler and writes results to Realm through the async helpers. It reports
 * progress through GlobalStates events. Any change to a named location ends by calling
 * getNamedLocations, which reloads the whole named-location table.
 */
package com.obtavan.netnanny.core.controllers

import com.obtavan.netnanny.api.NetNannyApi
import com.obtavan.netnanny.api.model.AlertSettings
import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.inRealmAsync
import com.obtavan.netnanny.core.model.HistoryLocation
import com.obtavan.netnanny.core.model.NamedLocation
import com.obtavan.netnanny.core.model.fromApi
import com.obtavan.netnanny.core.saveListAsyncInRealm
import com.obtavan.netnanny.core.toServerDateString
import com.obtavan.netnanny.events.GetDataFinished
import com.obtavan.netnanny.events.NamedLocationChangeError
import com.obtavan.netnanny.events.NamedLocationChanged
import com.obtavan.netnanny.events.NamedLocationChangedServiceEvent
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.RealmList

object LocationsController {

    /**
     * The date is sent as a server date string, and forward is passed through unchanged; the
     * result is saved to Realm before it reaches the subscriber.
     */
    fun getHistoryLocations(userId: String, date: Long, forward: Boolean): Single<List<HistoryLocation>> {
        return NetNannyApi
                .LocationsApi
                .getHistoryLocations(userId, date.toServerDateString(), forward)
                .subscribeOn(Schedulers.io())
                .map {
                    // A missing historyLocations field becomes an empty list, so subscribers never
                    // get null.
                    it.historyLocations?.map { it.fromApi() } ?: listOf<HistoryLocation>()
                }
                .doOnSuccess {
                    it.saveListAsyncInRealm()
                }.doFinally {
                    // GetDataFinished is posted on success, error or disposal.
                    GlobalStates.addEvent(GetDataFinished())
                }
    }

    /**
     * Fires and forgets: results only reach the app through Realm, and the request is sent even
     * when groupId is null, as an empty string.
     */
    fun getNamedLocations() {
        NetNannyApi
                .LocationsApi
                .getNamedLocations(ParentController.groupId ?: "")
                .subscribeOn(Schedulers.io())
                .map { namedLocations ->
                    namedLocations.namedLocations?.map {
                        // Every location gets the full alertSettings list of the response, or an
                        // empty list if it is absent.
                        it.fromApi(namedLocations.alertSettings ?: listOf())
                    }
                }
                .doOnSuccess { l -> l?.let {
                    // Clearing all NamedLocation rows and then inserting the new ones makes the
                    // local table match the server; a null list leaves the table untouched.
                    inRealmAsync { realm ->
                        realm.where(NamedLocation::class.java).findAll().deleteAllFromRealm()
                        realm.insertOrUpdate(RealmList(*it.toTypedArray()))
                    }
                } }
                .subscribe()
    }

    /**
     * A non-null namedLocationId updates that location, otherwise a new one is added; the new id
     * is then linked to the given history location and used to store the alert settings.
     */
    fun addOrUpdateNamedLocation(namedLocationId: String?, name: String, latitude: Float, longitude: Float, accuracy: Float?, action: String?, address: String?, settings: List<AlertSettings>, historyLocationId: String?) {
        val groupId = ParentController.groupId ?: ""
        (namedLocationId?.let {
            NetNannyApi.LocationsApi.updateNamedLocation(it, groupId, name, latitude, longitude, accuracy, action)
        } ?: NetNannyApi.LocationsApi.addNamedLocation(groupId, name, latitude, longitude, 30f, null, address))
                .subscribeOn(Schedulers.io())
                .map { namedLocations ->
                    namedLocations.namedLocations?.get(0)?.let { it.id.toString() }
                }
                .doOnSuccess { id ->
                    inRealmAsync { realm -> historyLocationId?.let { historyLocationId ->
                        realm.where(HistoryLocation::class.java).equalTo("id", historyLocationId).findFirst()?.namedLocationId = id
                    } }
                }
                .flatMap { id -> NetNannyApi.LocationsApi.setAlertSettings(groupId, id, settings) }
                .doOnError {
                    // The flag is true only when the error message mentions "unique".
                    GlobalStates.addEvent(NamedLocationChangeError(it.message?.contains("unique") == true))
                }
                .doOnSuccess {
                    // getNamedLocations starts its own async request, so NamedLocationChanged is
                    // posted before that reload finishes.
                    getNamedLocations()
                }
                .doOnSuccess { GlobalStates.addEvent(NamedLocationChanged()) }
                .doFinally {
                    // Posted whether the chain succeeds or fails.
                    GlobalStates.addEvent(NamedLocationChangedServiceEvent())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ }, { })
    }

    /**
     * On success this reloads named locations, posts NamedLocationChanged and clears the link from
     * history locations.
     */
    fun deleteNamedLocation(namedLocationId: String) {
        NetNannyApi
                .LocationsApi
                .deleteNamedLocation(ParentController.groupId ?: "", namedLocationId)
                .subscribeOn(Schedulers.io())
                .doOnError {
                    GlobalStates.addEvent(NamedLocationChangeError(false))
                }
                .doOnSuccess {
                    getNamedLocations()
                }
                .doOnSuccess { GlobalStates.addEvent(NamedLocationChanged()) }
                .doOnSuccess {
                    inRealmAsync {
                        // Setting namedLocationId to null on each history location that points at
                        // the deleted id removes their links.
                        it.where(HistoryLocation::class.java).equalTo("namedLocationId", namedLocationId).findAll()?.forEach { location ->
                            location.namedLocationId = null
                        }
                    }
                }
                .doFinally {
                    GlobalStates.addEvent(NamedLocationChangedServiceEvent())
                }
                .subscribe()

    }

}
