package com.obtavan.netnanny.system

import android.content.Context
import ru.escapetech.zift.parent.global.Application

/**
 * Gives the app-wide objects the application's context.
 */
abstract class ContextAware {
    /**
     * This is always the application context, so holding it cannot keep an activity alive.
     */
    val context: Context
        get() = Application.self
}
