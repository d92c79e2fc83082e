package com.obtavan.netnanny.screens.childcontent

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.obtavan.netnanny.api.NetNannyApi
import com.obtavan.netnanny.core.controllers.ParentController
import com.obtavan.netnanny.core.model.UserTimeSettings
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.screens.main.MainContract
import com.obtavan.netnanny.screens.timelimitweekly.TimeLimitWeeklyFragment
import device.Device
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import server.FakeBackend

/** Until MainActivity is in: a bare host for one screen, signed in to the server stand-in. */
class ScreenHost : AppCompatActivity(), BaseFragment.BaseFragmentHost {
    override val mainPresenter: MainContract.Presenter? = null
    override fun setLightStatusBar(value: Boolean) {}
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(ru.escapetech.zift.parent.R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = 1 })
    }
}

@RunWith(RobolectricTestRunner::class)
class ChildPageTest {
    private fun show(d: Device, fragment: Fragment, vararg args: Pair<String, Any>) {
        fragment.arguments = Bundle().apply { args.forEach { (k, v) -> if (v is Int) putInt(k, v) else putString(k, v as String) } }
        (d.activity as AppCompatActivity).supportFragmentManager.beginTransaction().replace(1, fragment).commit()
        d.settle(2000)
    }

    // One signed-in session: the app's controllers are process-wide.
    @Test
    fun childPageBlurredForFreeAccountAndWeeklyLimitRefusesZero() = FakeBackend().use {
        NetNannyApi.backend = it.url
        val d = Device(Robolectric.buildActivity(ScreenHost::class.java).setup().get())
        NetNannyApi.startSocket()
        ParentController.signInAccount("parent@example.com", "Parent123")
        d.settle(4000)

        show(d, ChildContentFragment(), "EXTRA_STRING" to "u-emma")
        assertTrue(d.screen().contains("how to draw a dragon"))
        assertEquals(View.VISIBLE, d.find("blur").visibility)
        d.activity.window.decorView.findViewWithTag<View>("location").performClick()
        d.settle(2000)
        assertTrue(d.screen().contains("Our locations"))

        show(d, TimeLimitWeeklyFragment(), "EXTRA_STRING" to "u-emma", "EXTRA_INT" to 2)
        fun limits() = Realm.getDefaultInstance().where(UserTimeSettings::class.java).equalTo("id", "u-emma").findFirst()!!.limitsInMinutes!!.toList()
        val before = limits()
        repeat(4) { d.tap("0") }
        d.tap("apply")
        assertEquals(before, limits())
        listOf("1", "3", "0", "apply").forEach(d::tap)
        d.settle(2000)
        assertEquals(before.toMutableList().apply { set(2, 90) }, limits())
    }
}
