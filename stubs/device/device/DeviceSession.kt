/*
 * Stand-in for a phone in a person's hand: starts the server stand-in on 127.0.0.1, points the app's backend at it,
 * launches MainActivity under Robolectric and runs the commands it reads, one a line, from standard input
 * (tap, longtap, type, back, drag, wait, shot, screen; see Device), printing the screen after each.
 */
package device

import com.obtavan.netnanny.api.NetNannyApi
import com.obtavan.netnanny.core.controllers.ParentController
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.escapetech.zift.parent.screen.MainActivity
import server.FakeBackend
import kotlin.system.exitProcess

const val SEEDED_EMAIL = "parent@example.com"
const val SEEDED_PASSWORD = "Parent123"

/**
 * Runs [block] on MainActivity started against a fresh server stand-in, signed in to the seeded parent first
 * (through the app's own sign-in and the navigation that follows it) unless [signedIn] is false. A test class
 * may call it more than once: each call waits for the app's socket to reach its own server.
 */
fun phone(signedIn: Boolean = true, block: (Device, FakeBackend) -> Unit) {
    val backend = FakeBackend()
    NetNannyApi.backend = backend.url
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val device = Device(activity)
    try {
        device.settle()
        for (i in 1..40) if (!connected()) device.settle(250)
        if (signedIn) {
            ParentController.signInAccount(SEEDED_EMAIL, SEEDED_PASSWORD)
            for (i in 1..20) if (ParentController.isInSignProcess() || !ParentController.isAuthenticated()) device.settle(250)
            activity.mainPresenter.doSignInSuccess()
            device.settle()
        }
        block(device, backend)
    } finally {
        // The socket outlives the server: wait until it has seen it go, so that the next phone() finds it reconnecting.
        backend.close()
        for (i in 1..40) if (connected()) device.settle(100)
    }
}

private fun connected() = NetNannyApi.getConnectedState().blockingFirst()

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceSession {
    @Test
    fun session() = phone(signedIn = false) { device, _ ->
        println(device.screen())
        for (line in generateSequence(::readLine)) {
            runCatching { if (!device.run(line)) println("! unknown command: $line") }
                .onFailure { println("! ${it.message}") }
            println(device.screen())
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            exitProcess(if (JUnitCore.runClasses(DeviceSession::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
