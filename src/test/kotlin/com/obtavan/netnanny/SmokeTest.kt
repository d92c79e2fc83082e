package com.obtavan.netnanny

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun appName() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("Parent", context.getString(ru.escapetech.zift.parent.R.string.app_name))
    }
}
