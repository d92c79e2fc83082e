package com.obtavan.netnanny.core

import com.obtavan.netnanny.core.controllers.Paginator
import com.obtavan.netnanny.core.model.SearchEvent
import io.reactivex.Single
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaginatorTest {
    private fun event(t: Long) = SearchEvent().apply { id = "e$t"; userId = "u"; time = t }

    @Test
    fun pages() {
        // The stored event at time 1000 is where start() begins paging forward.
        event(1000).saveToRealm()
        val calls = mutableListOf<String>()
        var newEvents = 0
        // The first lambda fetches older pages ("b") and the second newer ones ("f"); each records
        // the time it was asked for.
        val paginator = Paginator("u", SearchEvent::class.java,
            { t -> calls += "b$t"; Single.just(emptyList()) },
            { t -> calls += "f$t"; Single.just(if (t == 1000L) listOf(event(1500), event(2000)) else emptyList()) })
        paginator.onNewEventsListener = { newEvents++ }
        // Forward from the newest stored item until a page is empty.
        paginator.start()
        assertEquals(listOf("f1000", "f2000"), calls)
        // Only the forward page that brought items raises the listener; the empty page that ends
        // paging does not.
        assertEquals(1, newEvents)
        // An empty older page is the bottom: nothing older is asked for again.
        paginator.onEndScrolled(event(500))
        paginator.onEndScrolled(event(400))
        assertEquals(listOf("f1000", "f2000", "b500"), calls)
    }
}
