/*
 * Hosts the day editor fragment in a bare activity and drives it with raw touch events. It checks
 * that a long press moves a block by the distance dragged, and that dragging the block's lower
 * edge stretches it. Realm is filled first with one user, two modes and one 5400-second
 * no-internet block starting at 16:00, with days mask 0100000. The fragment is given the user id
 * and day index 1 as arguments. After each gesture, the block view's tag shows the new start and
 * duration.
 */
package com.obtavan.netnanny.screens.scheduleedit

import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.core.model.UserMode
import com.obtavan.netnanny.core.model.UserTimeBlock
import io.realm.Realm
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.escapetech.zift.parent.R
import java.time.Duration

/**
 * Applies the app theme before super.onCreate so themed views can inflate, and provides a
 * container with the content id for the fragment.
 */
class TouchHost : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.content })
    }
}

@RunWith(RobolectricTestRunner::class)
class ScheduleEditTouchTest {
    /**
     * Main looper shadow, used to advance time in fixed steps.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun longPressDragsABlockAndItsEdgeStretchesIt() {
        Realm.getDefaultInstance().executeTransaction { r ->
            r.copyToRealmOrUpdate(User().apply {
                id = "u1"
                modes = RealmList(UserMode().apply { id = "s"; name = "Standard"; isDefault = true }, UserMode().apply { id = "n"; name = "No Internet" })
                timeBlocks = RealmList(UserTimeBlock().apply { id = "1"; modeId = "n"; days = "0100000"; startTime = 16 * 3600; durationInSeconds = 5400 })
            })
        }
        val activity = Robolectric.buildActivity(TouchHost::class.java).setup().get()
        val fragment = ScheduleEditFragment().apply { arguments = Bundle().apply { putString("EXTRA_STRING", "u1"); putInt("EXTRA_INT", 1) } }
        activity.supportFragmentManager.beginTransaction().add(R.id.content, fragment).commitNow()
        // Advances 40 steps of 50 ms, two seconds of main-looper time in all.
        fun settle() = repeat(40) { looper.idleFor(Duration.ofMillis(50)) }
        settle()
        val scroll = fragment.requireView().findViewById<ScrollView>(R.id.scheduleScroll)
        val schedule = fragment.requireView().findViewById<FrameLayout>(R.id.schedule)
        // Pixel height of one hour: the padded height divided by 24.
        val hour = (schedule.height - schedule.paddingTop - schedule.paddingBottom) / 24f
        fun block() = (0 until schedule.childCount).map { schedule.getChildAt(it) }
            .last { (it.tag as ScheduleEditContract.TimeBlock).modeKind.name == "NO_INTERNET" }
        fun gesture(y: Float, dy: Float, hold: Long) {
            val down = SystemClock.uptimeMillis()
            // Every event shares the down time and x = 100; only y and the event time change. Each
            // event is recycled after the scroll view dispatches it.
            fun send(action: Int, y: Float, at: Long) = MotionEvent.obtain(down, at, action, 100f, y, 0).let { scroll.dispatchTouchEvent(it); it.recycle() }
            send(MotionEvent.ACTION_DOWN, y, down)
            // The hold before the first move differs per gesture: 700 ms for the drag, 0 for the
            // tap, 50 for the edge drag.
            looper.idleFor(Duration.ofMillis(hold))
            // Ten moves, 16 ms apart, cover dy in equal tenths.
            for (i in 1..10) send(MotionEvent.ACTION_MOVE, y + dy * i / 10, down + hold + i * 16)
            send(MotionEvent.ACTION_UP, y + dy, down + hold + 200)
            settle()
        }
        fun tagOf() = block().tag as ScheduleEditContract.TimeBlock
        scroll.scrollTo(0, block().top - 50)
        settle()
        // A long press, then a drag down by one hour, moves the start from 16:00 to 17:00 and
        // keeps the duration at 5400.
        gesture((block().top + block().bottom) / 2f - scroll.scrollY, hour, 700)
        assertEquals(17 * 3600 to 5400, tagOf().startTime to tagOf().duration)
        val tap = (block().top + block().bottom) / 2f - scroll.scrollY
        gesture(tap, 0f, 0)
        // Dragging from 2 px above the bottom edge down by half an hour adds 1800 s, so 5400
        // becomes 7200.
        gesture(block().bottom - 2f - scroll.scrollY, hour / 2, 50)
        assertEquals(17 * 3600 to 7200, tagOf().startTime to tagOf().duration)
    }
}
