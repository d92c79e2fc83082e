/*
 * Keeps the local Realm copy of a parent's children, their devices, access requests and screen
 * time in step with the server, and reports results as events in GlobalStates. Each action calls a
 * NetNannyApi endpoint on the io scheduler, writes what comes back into Realm through inRealmAsync
 * or the save helpers, and emits success or error events; the subscriptions are started here and
 * not handed back, except for getAccessRequestsSingle. Reloads are driven through
 * globalRefreshSubject: an authState value of true or a successful edit pushes Unit into it, and
 * the init subscriber then reloads all children, access requests and named locations. Full reloads
 * share globalRefreshDisposable, so starting one disposes the one before.
 */
package com.obtavan.netnanny.core.controllers

import com.obtavan.netnanny.api.NetNannyApi
import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.getPassedTimeRelativeServerFormattedString
import com.obtavan.netnanny.core.inRealmAsync
import com.obtavan.netnanny.core.saveAsyncInRealm
import com.obtavan.netnanny.core.saveListAsyncInRealm
import com.obtavan.netnanny.core.timeZoneOffsetInMinutes
import com.obtavan.netnanny.core.toDate
import com.obtavan.netnanny.core.model.AccessRequest
import com.obtavan.netnanny.core.model.Include
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.core.model.UserBaseInfo
import com.obtavan.netnanny.core.model.UserDevice
import com.obtavan.netnanny.core.model.UserScreenTime
import com.obtavan.netnanny.core.model.fromApi
import com.obtavan.netnanny.events.AccessRequestsChangeError
import com.obtavan.netnanny.events.DeleteUserDeviceError
import com.obtavan.netnanny.events.GetDataFinished
import com.obtavan.netnanny.events.UserDeleteError
import com.obtavan.netnanny.events.UserDeleteServiceEvent
import com.obtavan.netnanny.events.UserDeleteSuccess
import com.obtavan.netnanny.events.UserPrimaryDeviceChangeError
import com.obtavan.netnanny.events.UserUpdateError
import com.obtavan.netnanny.events.UserUpdateSuccess
import com.obtavan.netnanny.system.ContextAware
import com.obtavan.netnanny.system.FileManager
import com.obtavan.netnanny.utils.logging.Logger

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.realm.Realm
import io.realm.RealmList
import io.realm.kotlin.deleteFromRealm

import java.util.Date

object ChildrenController : ContextAware() {

    /**
     * Any emission here triggers the full reload set up in init; updateChild and deleteDevice push
     * into it after a successful change.
     */
    internal val globalRefreshSubject = PublishSubject.create<Unit>()
    /**
     * Holds only the subscription of the latest full reload (ids == null); reloads for specific
     * children are never stored, so they are never cancelled by a later one.
     */
    private var globalRefreshDisposable: Disposable? = null

    /**
     * Has no body; calling it only makes sure the object, and so its init subscriptions, exists.
     */
    fun start() {}

    init {
        // The filter drops false values, so a change to true in authState triggers a reload and a
        // change to false does not.
        GlobalStates.authState.filter { it }
            .subscribe { globalRefreshSubject.onNext(Unit) }

        globalRefreshSubject.subscribe {
            // The subject can fire from edits and logins alike, so nothing is fetched unless the
            // parent is authenticated.
            if (ParentController.isAuthenticated()) {
                globalRefresh()
                getAccessRequests()
                LocationsController.getNamedLocations()
            }
        }
    }

    /**
     * UserDeleteServiceEvent is added in doFinally, so it follows either UserDeleteError or
     * UserDeleteSuccess.
     */
    fun deleteChild(id: String) {
        NetNannyApi.UserApi.deleteUser(id).subscribeOn(Schedulers.io())
            .doOnError {
                GlobalStates.addEvent(UserDeleteError())
            }
            .doOnSuccess {
                inRealmAsync {
                    it.where(User::class.java).equalTo("id", id).findFirst()?.deleteFromRealm()
                }
                GlobalStates.addEvent(UserDeleteSuccess())
            }
            .doFinally {
                GlobalStates.addEvent(UserDeleteServiceEvent())
            }
            .subscribe()
    }

    /**
     * ids == null means every child and lets the save remove stored users missing from the reply;
     * includes == null asks for every Include value.
     */
    fun getForChildren(ids: List<String>?, includes: List<Include>?) {

        // A full refresh (ids == null) replaces any full refresh still running
        if (ids == null) globalRefreshDisposable?.dispose()

        val queryIncludes = includes ?: Include.values().toList()
        val disposable = NetNannyApi.UserApi.getForChildren(
            ids,
            queryIncludes.map { it.string },
            timeZoneOffsetInMinutes()
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                // If groupId is null the !! throws inside map, the error is logged, and the
                // subscriber gets a null list, so nothing is saved and the stored users stay as
                // they were.
                it.users.map {user ->
                    val res = user.fromApi(ParentController.groupId!!)
                    val userIsActive = (user.status?.isActive ?: false)
                    // Sets isActiveUntil before saving, so the stored user already carries the
                    // activity window.
                    handleIsActiveForUser(res, userIsActive)
                    res
                }
            }
            .doOnError {
                Logger.logError(this, it.message ?: "")
            }
            .subscribe { it, _ ->
                it?.saveAsyncInRealm(deleteOthers = ids == null)
            }

        if (ids == null) globalRefreshDisposable = disposable
    }

    /**
     * With a photo, the photo is uploaded first and the info update runs only after the upload
     * succeeds; any failure on the way ends in UserUpdateError.
     */
    fun updateChild(
        id: String,
        name: String,
        age: Int?,
        gender: String?,
        avatarId: String?,
        photoId: String?,
    ) {

        (if (photoId == null) Single.just(avatarId ?: "") else {
            // The upload path maps to an empty string, so updateChildInfo then gets null for the
            // avatar.
            NetNannyApi.UserApi.getAvatarUploadUrl(id)
                .subscribeOn(Schedulers.io())
                .flatMap {
                    // first() throws on an empty avatar list and !! throws on a missing URL; both
                    // end in UserUpdateError.
                    val uploadUrl = it.avatars?.first()?.avatarUploadUrl!!
                    NetNannyApi.UserApi.uploadAvatar(uploadUrl, FileManager.readPhotoFile(photoId))
                }
                .map { "" }
        })
            .flatMap {
                // Example: photoId null and avatarId "a1" sends "a1"; photoId null and avatarId
                // null sends null, since "" is blank.
                NetNannyApi.UserApi.updateChildInfo(id, name, age, gender, if (it.isNullOrBlank()) null else it)

            }
            .doOnError {
                GlobalStates.addEvent(UserUpdateError())
            }
            .doOnSuccess {
                // Patches the stored copy right away: name always, the other fields only when
                // given, and a photo clears avatarId.
                inRealmAsync {
                    val user = it.where(UserBaseInfo::class.java).equalTo("id", id).findFirst()
                    user?.let { u ->
                        u.name = name
                        age?.let { a -> u.age = a }
                        gender?.let { g -> u.gender = g }
                        avatarId?.let { d -> u.avatarId = d }
                        photoId?.let { u.avatarId = null }
                    }
                    globalRefreshSubject.onNext(Unit)
                }
                GlobalStates.addEvent(UserUpdateSuccess())
            }
            .subscribe()
    }

    /**
     * doFinally reloads just this child whether the server accepted the change or not.
     */
    fun updateChildPrimaryDevice(
        id: String,
        primaryDeviceId: String,
    ) {
        NetNannyApi.UserApi
            .updateChildPrimaryDevice(id, primaryDeviceId)
            .subscribeOn(Schedulers.io())
            .doOnError {
                GlobalStates.addEvent(UserPrimaryDeviceChangeError())
            }
            .doFinally { getForChildren(listOf(id), null) }
            .subscribe()
    }

    internal fun globalRefresh() {
        getForChildren(ids = null, includes = null)
    }

    /**
     * Both doOnSuccess steps run in order: the local device row is deleted first, then a full
     * reload is triggered.
     */
    fun deleteDevice(deviceId: String) {
        NetNannyApi.UserApi.deleteUserDevice(deviceId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                inRealmAsync {
                    it.where(UserDevice::class.java).equalTo("id", deviceId).findFirst()?.deleteFromRealm()
                }
            }
            .doOnSuccess { globalRefreshSubject.onNext(Unit) }
            .doOnError {
                GlobalStates.addEvent(DeleteUserDeviceError())
            }
            .subscribe()
    }

    internal fun getAccessRequests() {
        getAccessRequestsSingle().subscribe()
    }

    /**
     * Old GetDataFinished events are removed when this method is called, not when the Single is
     * subscribed, so the event added in doFinally marks the end of this fetch.
     */
    fun getAccessRequestsSingle(): Single<List<AccessRequest>> {
        GlobalStates.events.value?.filterIsInstance<GetDataFinished>()?.forEach {
            GlobalStates.removeEvent(it)
        }

        return NetNannyApi.AccessRequestsApi.getAccessRequestsInGroup(ParentController.groupId!!)
            .subscribeOn(Schedulers.io())
            .map { it.accessRequests?.map { it.fromApi() }.orEmpty() }
            .doOnSuccess { list ->
                if (list != null) {
                    // Replaces the whole stored set: every AccessRequest is deleted, then the new
                    // list is inserted, so requests the server no longer returns disappear.
                    inRealmAsync {
                        it.where(AccessRequest::class.java).findAll().deleteAllFromRealm()
                        it.insertOrUpdate(RealmList<AccessRequest>().apply { addAll(list) })
                    }
                }
            }
            .doFinally { GlobalStates.addEvent(GetDataFinished()) }
    }

    /**
     * On success the access request list is fetched again; grant, ignore and ignore-all share this
     * pattern and one error event.
     */
    fun grantAccessRequest(requestId: String, userId: String) {
        NetNannyApi.AccessRequestsApi.grantRequest(requestId, userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                getAccessRequests()
            }
            .doOnError {
                GlobalStates.addEvent(AccessRequestsChangeError())
            }
            .subscribe()
    }

    fun ignoreAccessRequest(requestId: String, userId: String) {
        NetNannyApi.AccessRequestsApi.ignoreRequest(requestId, userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                getAccessRequests()
            }
            .doOnError {
                GlobalStates.addEvent(AccessRequestsChangeError())
            }
            .subscribe()
    }

    fun ignoreAllAccessRequests() {
        NetNannyApi.AccessRequestsApi.ignoreAllRequest(ParentController.groupId ?: "")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess {
                getAccessRequests()
            }
            .doOnError {
                GlobalStates.addEvent(AccessRequestsChangeError())
            }
            .subscribe()
    }


    /**
     * Rows are grouped by their date; each day becomes one UserScreenTime whose userId comes from
     * the first row of the group.
     */
    fun getAccumulatedScreenTime(childId: String, minDate: String) {
        NetNannyApi.UserApi.getAccumulatedScreenTimeForChild(childId, minDate)
            .subscribeOn(Schedulers.io())
            .map { it.accumulatedScreenTime!!.groupBy { it.date } }
            // One entry per day, keeping the largest reported sum for that day
            .map { it.map { (day, items) ->
                val maxScreenTime = items[0].userId to (items.maxByOrNull { it.sumInSeconds }?.sumInSeconds ?: 0)
                // Example: two rows for one day with sumInSeconds 300 and 420 give one record with
                // seconds 420 and id userId followed by the day.
                UserScreenTime().apply {
                    id = "${maxScreenTime.first}${day}"
                    date = day.toDate()
                    userId = maxScreenTime.first
                    seconds = maxScreenTime.second
                }
            } }
            .doOnSuccess {
                it.saveListAsyncInRealm()
            }
            .subscribe()
    }

    /**
     * Joins child name, elapsed time, device name and suffix with " · ", in that order, skipping
     * null parts; a separator is added only if a later part exists. Example: name "Ann", device
     * "Tablet", time and suffix null gives "Ann · Tablet". Names are read from Realm on the
     * calling thread.
     */
    fun getFormattedInfoString(childId: String?, deviceId: String?, time: Long?, suffix: String? = null, timeOnly: Boolean = true): String {

        val sb = StringBuilder()

        var deviceName: String? = null

        if (deviceId != null) {
            deviceName = Realm.getDefaultInstance().where(UserDevice::class.java).equalTo("id", deviceId).findFirst()?.name
        }

        if (childId != null) {
            // A childId with no stored name adds nothing, not even a separator.
            val childName = Realm.getDefaultInstance().where(User::class.java).equalTo("id", childId).findFirst()?.baseInfo?.name
            if (childName != null) {
                sb.append(childName)
                if (deviceName != null || time != null || suffix != null) sb.append(" · ")
            }
        }

        if (time != null) {
            // timeOnly true passes (true, false); false passes (false, true).
            sb.append(getPassedTimeRelativeServerFormattedString(time, timeOnly, !timeOnly))
            if (deviceName != null || suffix != null) sb.append(" · ")
        }

        if (deviceName != null) {
            sb.append(deviceName)
            if (suffix != null) sb.append(" · ")
        }

        if (suffix != null) sb.append(suffix)

        return sb.toString()
    }

    // A user with devices reported as active is treated as active for the next ten minutes
    fun handleIsActiveForUser(user: User, isActive: Boolean) {
        // Example: an active user with two devices at time T gets T plus 600000 ms; no devices or
        // an inactive status gives null, and a null status leaves the user unchanged.
        user.status?.isActiveUntil = if (user.devices?.isNotEmpty() == true && isActive) Date(Date().time.plus(10 * 1000 * 60)) else null
    }

}
