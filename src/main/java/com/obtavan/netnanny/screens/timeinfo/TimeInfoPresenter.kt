/*
 * Feeds the time-info screen from Realm. On start it queries the UserTodayTime row whose id is the
 * child id and delivers each valid update to the view on the main thread. A tap on the screen-time
 * block opens the limit editor only when the global expire state is exactly false. It also sends
 * an analytics event chosen by the Screen the presenter was built for.
 */
package com.obtavan.netnanny.screens.timeinfo

import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.model.UserTodayTime
import com.obtavan.netnanny.screens.base.BasePresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm

class TimeInfoPresenter(
        override val view: TimeInfoContract.View,
        val args: Pair<String, String>
) : BasePresenter<TimeInfoContract.View>(), TimeInfoContract.Presenter {

    private val childId = args.first
    /**
     * valueOf throws IllegalArgumentException if the second argument is not an exact constant
     * name.
     */
    private val screen = TimeInfoContract.Screen.valueOf(args.second)

    override fun onEditScreenTimeClicked() {
        // A null or true expire state skips the editor, but the event below is still sent.
        if (GlobalStates.expireState.value == false) {
            mainPresenter?.doEditScreenTimeLimitTodayClicked(childId)
        }
        if (screen == TimeInfoContract.Screen.OVERVIEW) {
            DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_FAMILY_OVERVIEW_SCREEN_TIME)
        } else {
            DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_CHILD_PROFILE_SCREEN_TIME)
        }
    }

    override fun onStart() {
        super.onStart()

        val userTodayTimeObservable = Realm.getDefaultInstance()
                .where(UserTodayTime::class.java)
                .equalTo("id", childId)
                .findFirstAsync()
        if (userTodayTimeObservable != null) {
            val disposable = userTodayTimeObservable
                    .asFlowable<UserTodayTime>()
                    .filter { it.isValid }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        view.showTodayValue(it)
                    }
            // The subscription is added to the presenter's composite disposable, which owns it
            // from here on.
            compositeDisposable.add(disposable)
        }
    }
}
