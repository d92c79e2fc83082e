/*
 * Keeps the location view's auto-positioning flag in step with user actions and feeds the view a
 * live map of users. onStart runs an asynchronous query over all User records, and each change
 * rebuilds a map from user id to detached base info, latest location and status. The subscription
 * goes into compositeDisposable, which the base presenter owns.
 */
package com.obtavan.netnanny.screens.events.location

import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.screens.base.BasePresenter
import io.realm.Realm

class LocationPresenter(override val view: LocationContract.View) : BasePresenter<LocationContract.View>(), LocationContract.Presenter {
    /**
     * A refresh turns auto-positioning back on, and a camera move turns it off, so a manual pan
     * holds until the next refresh.
     */
    override fun onRefreshClicked() {
        view?.setAutoPosition(true)
    }

    override fun onCameraMoved() {
        view?.setAutoPosition(false)
    }

    override fun onStart() {
        super.onStart()

        val realm = Realm.getDefaultInstance()

        realm.where(User::class.java)
                .findAllAsync()
                .asChangesetObservable()
                ?.map { it.collection }
                ?.subscribe {
                    Realm.getDefaultInstance().use { realm ->
                        // Detached copies stay valid after the Realm instance is closed
                        val result = it.map { user ->
                            val baseInfo = user.baseInfo?.let { bi -> realm.copyFromRealm(bi) }
                            val latestLocation = user.latestLocation?.let { ll -> realm.copyFromRealm(ll) }
                            val status = user.status?.let { s -> realm.copyFromRealm(s) }

                            // Any part a user lacks stays null in its triple; if two users share
                            // an id, toMap keeps the later entry.
                            user.id to Triple(baseInfo, latestLocation, status)
                        }.toMap()

                        view?.setData(result)
                    }
                }
                ?.apply { compositeDisposable.add(this) }
    }
}
