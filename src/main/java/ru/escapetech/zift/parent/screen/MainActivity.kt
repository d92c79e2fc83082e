/*
 * Forwards lifecycle callbacks to MainPresenter and carries out its view calls: dialogs, toasts,
 * the status bar style, the keyboard and Play Services errors. Screens reach the presenter as
 * BaseFragmentHost, and currentScreenPresenter reads whichever fragment currently sits in
 * R.id.content.
 */
package ru.escapetech.zift.parent.screen

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.google.android.gms.common.GoogleApiAvailability
import com.obtavan.netnanny.screens.base.BaseContract
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.base.DialogData
import com.obtavan.netnanny.screens.base.InputDialog
import com.obtavan.netnanny.screens.base.NavigationAwareActivity
import com.obtavan.netnanny.screens.base.RequestDialog
import com.obtavan.netnanny.screens.main.MainContract
import com.obtavan.netnanny.screens.main.MainPresenter
import com.obtavan.netnanny.screens.widgets.NotificationToast
import ru.escapetech.zift.parent.R

/**
 * The app's one activity: hosts every screen in R.id.content and carries out the main presenter's navigation.
 */
class MainActivity : NavigationAwareActivity(), MainContract.View, BaseFragment.BaseFragmentHost {

    /**
     * Set in a field initializer, so each activity instance, including a recreated one, gets its
     * own presenter.
     */
    override val mainPresenter: MainContract.Presenter = MainPresenter(this)

    /**
     * Null when content holds no fragment, or a fragment that is not a BaseFragment.
     */
    override val currentScreenPresenter: BaseContract.Presenter<*>?
        get() = (supportFragmentManager.findFragmentById(R.id.content) as? BaseFragment<*>)?.presenter

    override val lightStatusBar: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Runs only on a fresh start. After recreation the fragment manager has already restored
        // the screens, so they are not navigated to again.
        if (savedInstanceState == null) {
            mainPresenter.performInitialNavigation()
            // A deep link or a notification that started the app is handled as one that arrives later.
            onNewIntent(intent)
        }
    }

    override fun onStart() {
        super.onStart()
        mainPresenter.onStart()
    }

    override fun onStop() {
        // The presenter stops before super.onStop, the reverse of onStart, where super runs first.
        mainPresenter.onStop()
        super.onStop()
    }

    override fun showGooglePlayServicesErrorDialog(errorCode: Int) {
        // getErrorDialog returns null for codes it has no dialog for, and then nothing is shown.
        GoogleApiAvailability.getInstance().getErrorDialog(this, errorCode, REQUEST_GOOGLE_PLAY_SERVICES)?.show()
    }

    override fun setLightStatusBar(value: Boolean) {
        val flags = window.decorView.systemUiVisibility
        // Sets or clears only the light-status-bar bit and keeps every other system UI flag;
        // clearing ANDs the flags with the bit's inverse.
        window.decorView.systemUiVisibility =
            if (value) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }

    override fun displayInputDialog(requestCode: Int, hint: String?, text: String?, payload: String?, inputType: Int?) {
        // show adds a new fragment on each call, so a second call while one is open shows a second
        // dialog under the same tag.
        InputDialog.instance(requestCode, hint, text, payload, inputType).show(supportFragmentManager, "inputDialog")
    }

    override fun displayInfoDialog(message: String, title: String?) {
        // An info dialog is a request dialog with a single OK action, so both kinds share one
        // display path and tag.
        displayDialogRequest(DialogData(title, message, listOf(DialogData.ActionData(getString(R.string.ok), DialogData.ActionData.ACTION_OK)), null))
    }

    override fun displayDialogRequest(dialogData: DialogData) {
        RequestDialog.instance(dialogData).show(supportFragmentManager, "requestDialog")
    }

    override fun displayErrorToast(message: String?, title: String?) {
        NotificationToast.Builder(this).setTitle(title).setMessage(message).showError()
    }

    override fun displayInfoToast(message: String?, title: String?) {
        NotificationToast.Builder(this).setTitle(title).setMessage(message).showInfo()
    }

    override fun hideKeyBoard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // When nothing has focus it falls back to a new, detached View, so a null currentFocus
        // needs no separate branch.
        imm.hideSoftInputFromWindow((currentFocus ?: View(this)).windowToken, 0)
    }

    companion object {
        /**
         * Request code passed to the Play Services error dialog.
         */
        private const val REQUEST_GOOGLE_PLAY_SERVICES = 9000
    }
}
