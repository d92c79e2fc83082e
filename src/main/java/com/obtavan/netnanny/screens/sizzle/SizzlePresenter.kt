/*
 * Shows the paged intro screens for one sizzle type and reports which screens were seen. On start
 * it registers a listener with SizzlesController and tries to display the screens, with a delayed
 * retry as a fallback. Page changes and button presses send each screen's tag to
 * DataCollectionController, skipping a tag equal to the last one sent. A press moves to the next
 * onboarding page or reports this sizzle as viewed to the main presenter. The page index is kept
 * across saved state.
 */
package com.obtavan.netnanny.screens.sizzle

import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.controllers.ParentController
import com.obtavan.netnanny.core.controllers.SizzlesController
import com.obtavan.netnanny.core.model.SizzleScreens
import com.obtavan.netnanny.core.model.SizzleType
import com.obtavan.netnanny.screens.base.BasePresenter
import com.obtavan.netnanny.system.ModelState
import com.obtavan.netnanny.utils.delay

import io.reactivex.android.schedulers.AndroidSchedulers

class SizzlePresenter(
    override val view: SizzleContract.View,
    private val sizzleType: SizzleType
) : BasePresenter<SizzleContract.View>(), SizzleContract.Presenter {
    /**
     * Current page; the restored value is the page first displayed.
     */
    private var index = 0
    private var sizzleScreens: SizzleScreens? = null
    /**
     * Last tag handled, so the same tag is never sent twice in a row.
     */
    private var tag: String? = null

    // Tries showing the sizzles again after 2.5 s; disposed once screens are displayed
    private val forceNext = delay(2500) { showSizzles() }

    /**
     * Kept as one field so onStop can clear the listener that onStart registered.
     */
    private val sizzleListener = { showSizzles() }

    override fun onButtonClicked() = navigateNext()

    override fun onGetSubscriptionsClicked() {
        mainPresenter?.doSubscription()
    }

    override fun onPageChanged(index: Int) {
        this.index = index
        sizzleScreens?.screens?.getOrNull(index)?.screenViewedTag.let { sendTag(it) }
    }

    private fun sendTag(tag: String?) {
        // A null or blank tag still replaces the last tag but is not sent.
        if (this.tag != tag) {
            this.tag = tag
            if (!tag.isNullOrBlank()) {
                DataCollectionController.sendOtherEvent(tag)
            }
        }
    }

    private fun navigateNext() {
        sizzleScreens?.screens?.getOrNull(index)?.buttonTag.let { sendTag(it) }
        // With 3 onboarding screens, presses at index 0 and 1 show pages 1 and 2, and a press at 2
        // reports the sizzle viewed; other types report it on the first press.
        if (sizzleType == SizzleType.ONBOARDING && sizzleScreens?.let { index < it.screens!!.size - 1 } == true) {
            ParentController.hasSizzleIntro = true
            view.displayIndex(++index)
        } else mainPresenter?.doSizzleViewed(sizzleType)
    }

    private fun showSizzles() {
        obtainSizzles()
        when {
            sizzleScreens == null || sizzleScreens == null || sizzleScreens!!.screens.isNullOrEmpty() -> {
                // Until the controller reports completed, it waits for the listener or the retry.
                if (SizzlesController.completed) mainPresenter?.doSizzleViewed(sizzleType)
            }
            else -> {
                forceNext.dispose()
                view.displayScreens(sizzleScreens!!, index)
            }
        }
    }

    private fun obtainSizzles() {
        // Onboarding is picked first, and only OVERVIEW and GETTING_STARTED replace it.
        sizzleScreens = SizzlesController.onboarding?.run {
            if (ParentController.hasSizzleIntro) SizzleScreens(screens) else this
        }
        when (sizzleType) {
            SizzleType.OVERVIEW -> sizzleScreens = SizzlesController.overview
            SizzleType.GETTING_STARTED -> sizzleScreens = SizzlesController.gettingStarted
            else -> {}
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered before the first attempt so a later load still triggers display.
        SizzlesController.setListener(sizzleListener)
        showSizzles()
        compositeDisposable.addAll(
            GlobalStates.premiumState.observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    view.setSubscriptionAvailable(ParentController.isSubscriptionAvailable)
                }
        )
    }

    override fun onStop() {
        super.onStop()
        // Cleared so loads finishing while stopped don't touch the view.
        SizzlesController.setListener(null)
    }

    override fun onRestoreState(state: ModelState.Reader) {
        // Defaults to the first page when no index was saved.
        index = state.getInt(STATE_INDEX) ?: 0
    }

    override fun onSaveState(state: ModelState.Writer) {
        state.set(STATE_INDEX, index)
    }

    companion object {
        private const val STATE_INDEX = "SizzlePresenter:index"
    }
}
