/*
 * Hosts a ShutterLayout that carries a toolbar, a front feeds fragment and a back overview
 * fragment, and passes its expand changes to the presenter. The toolbar and front are set only on
 * a first creation, which is tracked by a flag kept in the saved instance state. The back fragment
 * and the listener are set on every view creation.
 */
package com.obtavan.netnanny.screens.events

import android.os.Bundle
import android.view.View
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.events.feeds.FeedsFragment
import com.obtavan.netnanny.screens.events.overview.OverviewFragment
import com.obtavan.netnanny.screens.events.toolbar.ToolbarFragment
import com.obtavan.netnanny.screens.widgets.ShutterLayout
import ru.escapetech.zift.parent.R

class EventsFragment : BaseFragment<EventsContract.Presenter>(), EventsContract.View {

    override val layoutResource = R.layout.fragment_events

    override val lightStatusBar = false

    private var wasCreated = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Example: on first launch the bundle is null, so the flag is false and all three content
        // setters run; after recreation the saved true skips the toolbar and front setters.
        wasCreated = savedInstanceState?.getBoolean(KEY_WAS_CREATED, false) ?: false
        if (!wasCreated) {
            wasCreated = true
            requireView().findViewById<ShutterLayout>(R.id.shutterLayout).setToolbar { ToolbarFragment() }
            requireView().findViewById<ShutterLayout>(R.id.shutterLayout).setFront { FeedsFragment() }
        }
        requireView().findViewById<ShutterLayout>(R.id.shutterLayout).setBack { OverviewFragment() }
        requireView().findViewById<ShutterLayout>(R.id.shutterLayout).setListener(expandListener)
    }

    /**
     * Initialised at construction, before onViewCreated runs, so the listener is already built
     * when setListener reads it.
     */
    private val expandListener = object : ShutterLayout.Listener {
        override fun onShutterExpanded(expanded: Boolean, manual: Boolean) {
            presenter?.onExpanded(expanded, manual)
        }
    }

    override fun setConnectionState(connected: Boolean) {
        // The value is inverted: false for connected shows the no-connection notice.
        requireView().findViewById<ShutterLayout>(R.id.shutterLayout)?.setNoConnectionVisible(!connected)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The saved flag lets the next onViewCreated skip the toolbar and front setters.
        outState.putBoolean(KEY_WAS_CREATED, wasCreated)
    }

    override fun collapse() {
        requireView().findViewById<ShutterLayout>(R.id.shutterLayout).setTongueExpanded(false)
    }

    private companion object {

        const val KEY_WAS_CREATED = "wasCreated"
    }
}
