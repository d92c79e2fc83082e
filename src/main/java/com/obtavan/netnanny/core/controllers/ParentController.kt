/*
 * Keeps the signed-in parent account: stored credentials and ids in Preferences, a detached Parent
 * copy read from Realm, and the offset between device and server clocks. Sign-up and sign-in store
 * credentials first, then run the shared authentication Single. Its success path saves the ids,
 * persists the parent, reloads it through parentReloadSubject and pushes auth, premium and expiry
 * state to GlobalStates. The same Single is handed to the API as its re-authentication hook.
 * Logout clears preferences and Realm and disposes the group channel subscription.
 */
package com.obtavan.netnanny.core.controllers

import android.annotation.SuppressLint

import com.obtavan.netnanny.api.NetNannyApi
import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.Optional
import com.obtavan.netnanny.core.asOptional
import com.obtavan.netnanny.core.clearRealm
import com.obtavan.netnanny.core.inRealmAsync
import com.obtavan.netnanny.core.saveToRealm
import com.obtavan.netnanny.core.toDate
import com.obtavan.netnanny.core.model.Parent
import com.obtavan.netnanny.core.model.fromApi
import com.obtavan.netnanny.core.model.hasPremiumAccess
import com.obtavan.netnanny.core.model.isExpired
import com.obtavan.netnanny.core.model.isSubscriptionAvailable
import com.obtavan.netnanny.core.model.isSubscriptionDisabled
import com.obtavan.netnanny.events.SignProcessError
import com.obtavan.netnanny.events.SignSuccess
import com.obtavan.netnanny.system.LocaleManager
import com.obtavan.netnanny.system.Preferences
import com.obtavan.netnanny.utils.logging.Logger

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import io.realm.Realm

import java.util.Calendar

object ParentController{

    private const val KEY_EMAIL = "email"

    private const val KEY_PASSWORD = "password"

    private const val KEY_ID = "uid"

    private const val KEY_GROUP_ID = "ParentController:GROUP_ID"

    private const val KEY_INTRODUCED = "ParentController:INTRODUCED"

    private const val KEY_DELTA_WITH_SERVER_TIME = "ParentController:DELTA_WITH_SERVER_TIME"

    /**
     * Each emission refreshes the subscription owner flag, re-reads the stored Parent on the main
     * thread, then republishes premium and expiry state from that copy.
     */
    var parentReloadSubject: PublishSubject<Unit> = PublishSubject.create()

    var parent : Parent? = null

    /** Delta in milliseconds between time on device and server time  */
    var deltaWithServerTime = Preferences.getLong(KEY_DELTA_WITH_SERVER_TIME) ?: 0L

    var parentId: String? = null

    var groupId: String? = null

    init {
        // Without stored email and password the hook gets Single.never(), so a re-authentication
        // request stays pending instead of failing.
        NetNannyApi.setOnAuthRequest { authRequest ?: Single.never() }
        parentId = Preferences.getString(KEY_ID)
        groupId = Preferences.getString(KEY_GROUP_ID)

        // doOnNext runs before the subscriber, so a reconnect (true) triggers a server time
        // refresh, while a disconnect (false) marks the user as signed out.
        GlobalStates.connectedState
            .doOnNext { if (it) refreshServerTime() }
            .subscribe { if (!it) GlobalStates.authState.onNext(false) }

        parentReloadSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe{
                setSubscriptionOwner()

                // copyFromRealm gives a detached object that stays usable after use closes the
                // Realm instance; parent becomes null when no Parent row exists.
                parent = Realm.getDefaultInstance().use { realm ->
                    realm.where(Parent::class.java)
                        .findFirst()
                        ?.run { realm.copyFromRealm(this) }
                }

                GlobalStates.premiumState.onNext(isPremium)

                GlobalStates.expireState.onNext(isExpired)
            }
        // The first emission loads any parent persisted in an earlier session.
        parentReloadSubject.onNext(Unit)
    }

    // Calling this only makes sure the object has been initialized
    fun start() {}

    var hasSizzleIntro: Boolean
        get() = Preferences.getBoolean(KEY_INTRODUCED) ?: false
        set(value) = Preferences.put(KEY_INTRODUCED, value)

    val hasChildren: Boolean
        get() = (parent?.childrenCount ?: 0) > 0

    val email: String?
        get() = Preferences.getString(KEY_EMAIL)

    val parentIdFromPreferences: String?
        get() = Preferences.getString(KEY_ID)

    /**
     * Null when no credentials are stored; on error the stored credentials and ids are wiped, so a
     * failed sign-in leaves isAuthenticated false.
     */
    internal val signInRequest: Single<Parent>?
        get() = authRequest
            ?.doOnSuccess { GlobalStates.addEvent(SignSuccess()) }
            ?.doOnSuccess { DataCollectionController.signInSuccess(it) }
            ?.doOnError { clearPreferences() }

    private val authRequest: Single<Parent>?
        get(){
            val email = Preferences.getString(KEY_EMAIL)
            val password = Preferences.getString(KEY_PASSWORD)

            if(email != null && password != null) {
                // The START_AUTH event is sent when the getter is read, before the returned Single
                // is subscribed.
                DataCollectionController.sendEvent(DataCollectionController.Event.START_AUTH)
                return NetNannyApi.AccountApi.authenticateParent(email, password)
                    .subscribeOn(Schedulers.io())
                    .map { it.fromApi() }
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess { onAuthSuccess(it) }
                    .doOnError { onAuthError(it) }
            }
            else return null
        }

    @SuppressLint("CheckResult")
    fun createAccount(email: String, password: String) {
        // signDisposable acts as a lock: while a sign process runs, further calls do nothing, and
        // it is reset only in the final subscriber.
        if(signDisposable == null){
            // Stored data of any previous account is removed before the new one is created.
            clearRealm()

            signDisposable = NetNannyApi.AccountApi
                .createAccount(email, password, LocaleManager.language, CountryController.getCurrentCountry().value?.code)
                .subscribeOn(Schedulers.io())
                .doOnSuccess{
                    Preferences[KEY_EMAIL] = email
                    Preferences[KEY_PASSWORD] = password

                    // The ids come from the first user of the created account; a null or empty
                    // users list, or a null id, ends the chain with an error that is reported as
                    // SignProcessError.
                    Preferences[KEY_ID] = it.account.users?.get(0)!!.id
                    Preferences[KEY_GROUP_ID] = it.account.users!![0].groupId
                }
                .flatMap { signInRequest }
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe { _, e ->
                    signDisposable = null
                    // An error without a message is reported with an empty string.
                    if(e != null) GlobalStates.addEvent(SignProcessError(e.message?:""))
                }
        }
    }

    private var signDisposable: Disposable? = null

    @SuppressLint("CheckResult")
    fun signInAccount(email: String, password: String){
        if(signDisposable == null) {
            clearRealm()
            // Credentials are stored first because authRequest reads them back from Preferences
            // rather than taking them as arguments.
            signDisposable = Single.just(email to password)
                .doOnSuccess {
                    Preferences[KEY_EMAIL] = it.first
                    Preferences[KEY_PASSWORD] = it.second
                }
                .flatMap{ signInRequest }
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe { _, e ->
                    signDisposable = null
                    if(e != null) GlobalStates.addEvent(SignProcessError(e.message?:""))
                }
        }
    }

    /**
     * Only checks for a stored uid, not whether the current session is valid.
     */
    fun isAuthenticated(): Boolean {
        return Preferences.getString(KEY_ID) != null
    }

    fun isInSignProcess(): Boolean {
        return signDisposable != null
    }

    @SuppressLint("CheckResult")
    internal fun refreshServerTime() {
        NetNannyApi.ConfigsApi.getServerTime()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ it ->
                it.times?.firstOrNull()?.time?.let {
                    val serverDate = it.toDate()
                    serverDate?.time?.let { actualServerTime ->
                        val realTime = Calendar.getInstance().timeInMillis
                        // Example: device clock 10,000 ms and server time 9,400 ms give a delta of
                        // 600, so server time equals device time minus delta. A reply with no
                        // time, or one whose toDate gives null, leaves the old delta unchanged.
                        deltaWithServerTime = realTime - actualServerTime
                        Preferences.put(KEY_DELTA_WITH_SERVER_TIME, deltaWithServerTime)
                    }
                }
            }, { Logger.logError(ParentController, "Server time error ${it.message}") })
    }

    private var publishDisposable: Disposable? = null

    /**
     * Ids must be set before subscribeToGroupChannel, which reads groupId, and the parent must be
     * saved to Realm before the reload emission, so the reload reads the new record.
     */
    private fun onAuthSuccess(parent: Parent) {
        parentId = parent.id
        groupId = parent.groupId

        subscribeToGroupChannel()

        Preferences[KEY_ID] = parentId
        Preferences[KEY_GROUP_ID] = groupId

        parent.saveToRealm()

        parentReloadSubject.onNext(Unit)

        NetNannyApi.setAuthenticated()
        DataCollectionController.login(parent)
        GlobalStates.authState.onNext(true)
    }

    private fun onAuthError(throwable: Throwable) {
        Logger.logError(ParentController, "Login error ${throwable.message}")
        GlobalStates.authState.onNext(false)
    }

    /**
     * The server time delta is kept; the sizzle intro flag is cleared, so the intro counts as not
     * yet seen for the next account.
     */
    internal fun clearPreferences() {
        parent = null
        groupId = null
        parentId = null
        Preferences.remove(KEY_ID)
        Preferences.remove(KEY_EMAIL)
        Preferences.remove(KEY_PASSWORD)
        Preferences.remove(KEY_GROUP_ID)
        Preferences.remove(KEY_INTRODUCED)
    }

    /**
     * Only the stored copy changes; the next authRequest uses it.
     */
    fun updatePassword(newPassword: String) {
        Preferences.put(KEY_PASSWORD, newPassword)
    }

    /**
     * authState goes false before anything is cleared, so its observers run while the parent
     * fields are still set.
     */
    fun logout() {
        GlobalStates.authState.onNext(false)
        clearPreferences()
        ContentController.logout()
        ApplicationController.logout()
        clearRealm()
        publishDisposable?.dispose()
        publishDisposable?.dispose()
        publishDisposable = null
    }


    /**
     * With no parent loaded, expiry and premium report false, while the two subscription flags
     * below default to true.
     */
    internal val isExpired: Boolean
        get() = parent?.isExpired ?: false

    internal val isPremium: Boolean
        get() = parent?.hasPremiumAccess() ?: false


    val isSubscriptionAvailable: Boolean
        get() = parent?.isSubscriptionAvailable ?: true

    val isSubscriptionDisabled: Boolean
        get() = parent?.isSubscriptionDisabled ?: true


    private fun subscribeToGroupChannel() {
        publishDisposable?.dispose()
        // A null groupId is sent as an empty string, and any earlier channel subscription is
        // disposed first so only one stays active.
        publishDisposable = NetNannyApi.PublishApi.subscribe(groupId?: "")
            .subscribeOn(Schedulers.io())
            .filter { it.authId != (parent?.authId ?: "") }
            .map {
                // A publish that fails conversion becomes an empty Optional and is skipped, so one
                // bad message does not end the stream.
                try{
                    it.fromApi().asOptional()
                }
                catch (exception: Exception) { Optional.empty() }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ publish -> publish.value?.let{ PublishesController.publishesSubject.onNext(it) } },
                { Logger.logError(ParentController, "Group channel error ${it.message}") })
    }


    private var subscriptionOwnerDisposable : Disposable? = null

    /**
     * A found purchase for subSku marks both the in-memory parent (on the io thread) and the
     * stored Realm record as subscription owner; an error result is ignored.
     */
    internal fun setSubscriptionOwner() {
        subscriptionOwnerDisposable?.dispose()

        subscriptionOwnerDisposable = BillingController.findPurchase(BillingController.subSku)
            .subscribeOn(Schedulers.io())
            .doOnSuccess {
                if(it.value != null) parent?.subscriptionOwner = true
            }
            .subscribe { optionalPurchase, _ ->
                optionalPurchase?.let {
                    if(it.value != null) {
                        inRealmAsync { realm ->
                            realm.where(Parent::class.java).findFirst()?.run { subscriptionOwner = true }
                        }
                    }
                }
            }
    }
}
