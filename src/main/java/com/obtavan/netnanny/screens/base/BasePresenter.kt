/*
 * Base presenter that connects a screen's view to app-wide state streams and to Realm query
 * results. onStart creates a fresh CompositeDisposable and subscribes on the main thread to
 * events, connection state and auth state. onStop clears it, which ends those subscriptions and
 * any added through the bind helpers. Events become toasts or dialogs on the view and are then
 * removed from the global store. The bind helpers copy live Realm results into detached objects
 * before passing them on, and they must only be called after onStart.
 */
package com.obtavan.netnanny.screens.base

import android.content.Intent
import androidx.annotation.StringRes
import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.model.HasId
import com.obtavan.netnanny.events.AccessRequestsChangeError
import com.obtavan.netnanny.events.ApplicationSettingChangeError
import com.obtavan.netnanny.events.BillingError
import com.obtavan.netnanny.events.CategorySettingChangeError
import com.obtavan.netnanny.events.Event
import com.obtavan.netnanny.events.ExhaustedModeChanged
import com.obtavan.netnanny.events.ModeChangeError
import com.obtavan.netnanny.events.NamedLocationChangeError
import com.obtavan.netnanny.events.ScheduleChangeError
import com.obtavan.netnanny.events.SettingChangeError
import com.obtavan.netnanny.events.SocialMediaSettingChangeError
import com.obtavan.netnanny.events.TodayLimitChangeError
import com.obtavan.netnanny.events.TodayLimitChanged
import com.obtavan.netnanny.events.UserDeleteError
import com.obtavan.netnanny.events.UserPrimaryDeviceChangeError
import com.obtavan.netnanny.events.WebsiteSettingChangeError
import com.obtavan.netnanny.events.WeeklyLimitChangeError
import com.obtavan.netnanny.events.WeeklyLimitChanged
import com.obtavan.netnanny.screens.main.MainContract
import com.obtavan.netnanny.system.ModelState
import com.obtavan.netnanny.utils.logging.Logger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.rx.CollectionChange
import ru.escapetech.zift.parent.R
import ru.escapetech.zift.parent.global.Application

abstract class BasePresenter<V : BaseContract.View> : BaseContract.Presenter<V> {

    /**
     * A new one is created in each onStart. Reading it before the first onStart throws
     * UninitializedPropertyAccessException, which is why onStop checks isInitialized.
     */
    protected lateinit var compositeDisposable: CompositeDisposable

    override val mainPresenter: MainContract.Presenter?
        get() = super.mainPresenter
    override var isResumed: Boolean = false

    override fun onAuthStateChanged(authenticated: Boolean) {}

    override fun onBackPressed(): Boolean = false

    override fun onRestoreState(state: ModelState.Reader) {}

    override fun onSaveState(state: ModelState.Writer) {}

    override fun onStart() {
        compositeDisposable = CompositeDisposable()
        // Each emitted set is intersected with the stream's current value, so only events still in
        // the global store at delivery time are handled. For example, if {A, B} is emitted but A
        // has since been removed, only B reaches onEvents.
        compositeDisposable.add(GlobalStates.events.observeOn(AndroidSchedulers.mainThread()).subscribe { onEvents(it intersect GlobalStates.events.value!!) })
        compositeDisposable.add(GlobalStates.connectedState.observeOn(AndroidSchedulers.mainThread()).subscribe { onConnectionStateChanged(it) })
        compositeDisposable.add(GlobalStates.authState.observeOn(AndroidSchedulers.mainThread()).subscribe { onAuthStateChanged(it) })
    }

    override fun onStop() {
        if (::compositeDisposable.isInitialized) {
            // clear() disposes the current subscriptions but leaves the container usable, and the
            // next onStart replaces it anyway.
            compositeDisposable.clear()
        }
    }

    override fun onConnectionStateChanged(connected: Boolean) {
        Logger.log(this, "Connection: $connected")
        view.setConnectionState(connected)
    }

    /**
     * Each handled event is removed from GlobalStates right after it is shown. Event types not
     * listed here fall through the when untouched and stay in the store.
     */
    override fun onEvents(events: Set<Event>) {
        events.forEach {
            when (it) {
                is TodayLimitChanged, is WeeklyLimitChanged, is ExhaustedModeChanged -> {
                    view.displayInfoToast(it.message, it.title)
                    GlobalStates.removeEvent(it)
                }
                is TodayLimitChangeError, is WeeklyLimitChangeError, is UserPrimaryDeviceChangeError, is SettingChangeError,
                is ScheduleChangeError, is CategorySettingChangeError, is WebsiteSettingChangeError, is SocialMediaSettingChangeError,
                is ApplicationSettingChangeError, is NamedLocationChangeError, is ModeChangeError ->  {
                    view.displayErrorToast(it.message, it.title)
                    GlobalStates.removeEvent(it)
                }
                is AccessRequestsChangeError -> {
                    // A null message is shown as an empty string.
                    view.displayInfoDialog(it.message ?: "", it.title)
                    GlobalStates.removeEvent(it)
                }
                is UserDeleteError -> {
                    // The event's own text is ignored, and a fixed localized message is shown
                    // instead.
                    view.displayInfoDialog(getString(R.string.failed_to_remove_profile))
                    GlobalStates.removeEvent(it)
                }
                is BillingError -> {
                    view.displayInfoDialog(it.message ?: "Error")
                    GlobalStates.removeEvent(it)
                }

            }
        }
    }

    // Delivers all stored objects of type T, keyed by object id, on every change
    protected inline fun <reified T : RealmObject> bind(crossinline action: (Map<String, T?>) -> Unit) {
        // A default Realm instance is opened for the query. The subscription is kept in
        // compositeDisposable, so it ends at onStop.
        val realm: Realm = Realm.getDefaultInstance()
        compositeDisposable.add(realm
            .where(T::class.java)
            .findAllAsync()
            .asChangesetObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .map { Realm.getDefaultInstance().copyFromRealm(it.collection) }
            .subscribe {
                // Every T must implement HasId, or the cast throws. Objects that share an objectId
                // collapse to the last one, and a null list gives an empty map.
                action(it?.associateBy { (it as HasId).objectId } ?: mapOf())
            })
    }


    // Detached copies of the results on every change, on the main thread
    protected fun <T : RealmModel> Observable<CollectionChange<RealmResults<T>>>.bind(): Observable<List<T>> =
        observeOn(AndroidSchedulers.mainThread()).map { Realm.getDefaultInstance().copyFromRealm(it.collection) }

    /**
     * Subscribes to changes of these results and hands detached copies to action until onStop
     * clears the subscriptions.
     */
    protected fun <T : RealmModel> RealmResults<T>.bind(action: (List<T>?) -> Unit) {
        compositeDisposable.add(asChangesetObservable().bind().subscribe { action(it) })
    }

    /**
     * Resolves the string resource through the application context, filling its format
     * placeholders from args in order.
     */
    protected fun getString(@StringRes id: Int, vararg args: String) : String = Application.self.getString(id, *args)

    override fun onResult(requestCode: Int, result: String?, resultIntent: Intent?, error: Throwable?) {}
}
