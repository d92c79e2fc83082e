/*
 * Declares the contract shared by screens. A view offers dialogs, toasts, keyboard hiding and
 * access to the main presenter. A presenter receives lifecycle calls, activity results, events,
 * state saving and restoring, and connection and authentication changes.
 */
package com.obtavan.netnanny.screens.base

import android.content.Intent

import com.obtavan.netnanny.events.Event
import com.obtavan.netnanny.screens.main.MainContract
import com.obtavan.netnanny.system.ModelState

interface BaseContract {
    interface View {

        val mainPresenter: MainContract.Presenter?

        fun displayInputDialog(
            requestCode: Int,
            hint: String?,
            text: String? = null,
            payload: String? = null,
            inputType: Int? = null
        )

        /**
         * The empty default lets a view ignore connection changes.
         */
        fun setConnectionState(connected: Boolean) {}

        val lightStatusBar: Boolean?

        fun displayInfoDialog(message: String, title: String? = null)

        fun displayDialogRequest(dialogData: DialogData)

        fun displayErrorToast(message: String?, title: String?)

        fun displayInfoToast(message: String?, title: String?)

        fun hideKeyBoard()
    }

    interface Presenter<V : View> {

        val view: V
        fun onAuthStateChanged(authenticated: Boolean)
        var isResumed: Boolean
        /**
         * By default the presenter reaches the main presenter through its view, so the value is
         * null whenever the view's is null.
         */
        val mainPresenter: MainContract.Presenter? get() = view.mainPresenter

        /**
         * With the defaulted intent and error, a caller can pass only a request code and a result.
         */
        fun onResult(requestCode: Int, result: String?, resultIntent: Intent? = null, error: Throwable? = null)

        fun onStart()
        fun onStop()

        fun onBackPressed(): Boolean

        fun onEvents(events: Set<Event>)

        fun onRestoreState(state: ModelState.Reader)

        fun onSaveState(state: ModelState.Writer)

        fun onConnectionStateChanged(connected: Boolean)
    }
}
