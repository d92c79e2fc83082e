/*
 * Holds what a dialog shows: an optional title, a message, buttons that each pair a label with an
 * integer action code, and an optional payload and style resource.
 */
package com.obtavan.netnanny.screens.base

import androidx.annotation.StyleRes

class DialogData(val title: String?, val message: String, val actions: List<ActionData>, val payload: String? = null, @StyleRes val themeRes: Int? = null) {
    class ActionData(val text: String, val action: Int) {
        companion object {
            /**
             * Action codes step by ten from 1000.
             */
            const val ACTION_OK = 1000
            const val ACTION_CANCEL = 1010
            const val ACTION_CONTINUE = 1020
            const val ACTION_ALLOW = 1030
            const val ACTION_BLOCK = 1040
            const val ACTION_IGNORE = 1050
            const val ACTION_GRANT = 1060
            const val ACTION_IGNORE_ALL = 1070
            const val ACTION_REMOVE = 1080
        }
    }
}
