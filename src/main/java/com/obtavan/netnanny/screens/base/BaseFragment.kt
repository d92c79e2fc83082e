/*
 * Gives presenter-backed fragments a shared lifecycle and shared UI helpers. onCreate asks
 * PresenterInjector for a presenter, which is stored through attachPresenter; onStart and onStop
 * then flag it as resumed or not and forward the calls. Presenter state is written to the
 * fragment's Bundle, and read back from it, through BundleState readers and writers. The base
 * class also pads tagged views for window insets and shows toasts and dialogs for the view
 * contract. It reaches the hosting BaseFragmentHost, found on the activity or a parent fragment,
 * for the main presenter and the status bar style.
 */
package com.obtavan.netnanny.screens.base

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.findChild
import com.obtavan.netnanny.screens.main.MainContract
import com.obtavan.netnanny.screens.widgets.CustomActionBar
import com.obtavan.netnanny.screens.widgets.NotificationToast
import com.obtavan.netnanny.system.BundleState
import io.reactivex.disposables.CompositeDisposable
import ru.escapetech.zift.parent.R

abstract class BaseFragment<P: BaseContract.Presenter<*>> : Fragment(), BaseContract.View {
    // ---------------------------------------------------------------------------------------------
    private var isRestored = false
    /**
     * Created anew in every onStart and cleared in onStop, so it exists only from the first
     * onStart on; touching it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var compositeDisposable : CompositeDisposable
    /**
     * Null leaves the host's status bar style unchanged; subclasses override it to have the style
     * pushed on start and whenever the fragment is shown again.
     */
    override val lightStatusBar: Boolean? = null
    /**
     * Stays null until attachPresenter runs; every presenter call below uses a safe call, so
     * lifecycle forwarding is skipped when nothing was attached.
     */
    var presenter: P? = null
        private set
    /**
     * Resolved through the host lookup on every read, and null when neither the activity nor any
     * parent fragment leads to a BaseFragmentHost.
     */
    override val mainPresenter: MainContract.Presenter?
        get() {
            return getBaseFragmentHost()?.mainPresenter
        }

    protected abstract val layoutResource: Int

    // ---------------------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        askPresenter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layoutResource, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setOnApplyWindowInsetsListener(object : View.OnApplyWindowInsetsListener {
            override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
                // The tagged top view gets the status bar inset as top padding, and its other
                // three paddings are set to zero.
                val toInsetConsumer = view.findViewWithTag<View>("topInsetConsumer")
                toInsetConsumer?.setPadding(0, insets.systemWindowInsetTop, 0, 0)
                // Without a tagged bottom view, the fragment's root view takes the bottom inset.
                val bottomInsetConsumer = view.findViewWithTag<View>("bottomInsetConsumer") ?: view
                bottomInsetConsumer.animate().cancel()
                // The bottom padding eases from its current value to the new inset over 150 ms,
                // e.g. from 0 to an 800 px keyboard inset, while the left, top and right paddings
                // stay as they are.
                ValueAnimator.ofFloat(bottomInsetConsumer.paddingBottom.toFloat(), insets.systemWindowInsetBottom.toFloat()).apply {
                    duration = 150
                    interpolator = DecelerateInterpolator()
                    addUpdateListener { valueAnimator: ValueAnimator ->
                        bottomInsetConsumer.setPadding(
                            bottomInsetConsumer.paddingLeft,
                            bottomInsetConsumer.paddingTop,
                            bottomInsetConsumer.paddingRight,
                            (valueAnimator.animatedValue as Float).toInt()
                        )
                    }

                    start()
                }
                // The insets are returned unchanged, so child views still receive them.
                return insets
            }
        })
    }



    override fun onStart() {
        super.onStart()
        compositeDisposable = CompositeDisposable()
        // isResumed is set before onStart so the presenter already counts as active inside its own
        // onStart.
        presenter?.isResumed = true
        presenter?.onStart()
        lightStatusBar?.let { getBaseFragmentHost()?.setLightStatusBar(it) }
    }

    // ---------------------------------------------------------------------------------------------
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // A fragment shown again with show() gets no new onStart, so the status bar style is
        // applied again here.
        if(!hidden) {
            lightStatusBar?.let { getBaseFragmentHost()?.setLightStatusBar(it) }
        }
    }
    // ---------------------------------------------------------------------------------------------
    override fun onStop() {
        super.onStop()
        // Disposes every subscription added since onStart, so no callback reaches a stopped
        // fragment.
        compositeDisposable.clear()
        presenter?.isResumed = false
        presenter?.onStop()
    }

    // ---------------------------------------------------------------------------------------------
    open fun askPresenter(){
        PresenterInjector.getInstance().injectPresenter(this)
    }
    // ---------------------------------------------------------------------------------------------
    open fun attachPresenter(presenter: P) {
        this.presenter = presenter
    }
    // ---------------------------------------------------------------------------------------------
    open fun onRestorePresenterState(state: BundleState) {
        presenter?.onRestoreState(state.reader)
    }
    // ---------------------------------------------------------------------------------------------
    open fun onSavePresenterState(state: BundleState) {
        presenter?.onSaveState(state.writer)
    }
    // ---------------------------------------------------------------------------------------------
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // Presenter state is restored only when a view exists, and it is also passed on when
        // savedInstanceState is null on a first creation.
        if (view != null) {
            onRestoreSavedInstanceState(savedInstanceState)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        this.onSavePresenterState(BundleState(outState))
    }

    private fun onRestoreSavedInstanceState(savedInstanceState: Bundle?) {
        onRestorePresenterState(BundleState(savedInstanceState))
    }

    // ---------------------------------------------------------------------------------------------
    override fun displayErrorToast(message: String?, title: String?) {
        NotificationToast.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .showError()
    }

    override fun displayInfoToast(message: String?, title: String?) {
        NotificationToast.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .showInfo()
    }

    override fun displayInfoDialog(message: String, title: String?) {
        // An info dialog is a request dialog with one OK action and no final argument.
        val actions = listOf(DialogData.ActionData(getString(R.string.ok), DialogData.ActionData.ACTION_OK))
        displayDialogRequest(DialogData(title, message, actions, null))
    }

    override fun displayInputDialog(
        requestCode: Int,
        hint: String?,
        text: String?,
        payload: String?,
        inputType: Int?
    ) {
        // Dialogs are shown with the child fragment manager, so they belong to this fragment
        // rather than to the activity.
        InputDialog.instance(requestCode, hint, text, payload, inputType)
            .show(childFragmentManager, "inputDialog")
    }

    override fun displayDialogRequest(dialogData: DialogData) {
        RequestDialog.instance(dialogData).show(childFragmentManager, "requestDialog")
    }

    /**
     * Does nothing when the view is missing or holds no CustomActionBar.
     */
    override fun setConnectionState(connected: Boolean) {
        ((view as? ViewGroup)
            ?.findChild { it is CustomActionBar } as? CustomActionBar)
            ?.setConnectionState(connected)
    }

    // ---------------------------------------------------------------------------------------------
    @SuppressLint("NewApi")
    override fun hideKeyBoard() {
        activity?.let {
            val imm = it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Falls back to a new View when nothing has focus, so the call still has a view to
            // take a window token from.
            val view = it.currentFocus ?: View(it)
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * The activity is checked first; otherwise the parent fragments are searched.
     */
    private fun getBaseFragmentHost(): BaseFragmentHost? {
        (activity as? BaseFragmentHost)?.let { return it }
        // All parent fragments, nearest first
        val parents = LinkedHashSet<Fragment>()
        var f: Fragment = this
        // Walks up the parentFragment chain; the LinkedHashSet keeps insertion order, so the
        // nearest parent comes first.
        while (f.parentFragment != null) {
            parents.add(f.requireParentFragment())
            f = f.requireParentFragment()
        }
        // A parent fragment that is itself a host wins over a parent whose activity is a host.
        return parents
            .filterIsInstance<BaseFragmentHost>()
            .firstOrNull()
            ?: parents
                .find { it.activity is BaseFragmentHost }
                ?.activity as? BaseFragmentHost
    }

    interface BaseFragmentHost {
        val mainPresenter: MainContract.Presenter?
        fun setLightStatusBar(value: Boolean)
    }

    companion object {
        /**
         * The fragment is built with its no-argument constructor. Arguments are attached only when
         * stringData is non-null, so create(intData = 5) yields a fragment with no arguments and
         * the 5 is dropped. The type parameter P only ties F to its presenter type.
         */
        inline fun <reified F : BaseFragment<P>, reified P : BaseContract.Presenter<*>> create(
            stringData: String? = null,
            intData: Int? = null,
            stringData2: String? = null
        ): F {
            return F::class.java.newInstance().apply {
                if (stringData != null) {
                    arguments = Bundle().apply {
                        putString("EXTRA_STRING", stringData)
                        if (intData != null) {
                            putInt("EXTRA_INT", intData)
                        }
                        if (stringData2 != null) {
                            putString("EXTRA_STRING_2", stringData2)
                        }
                    }
                }
            }
        }
    }
}
