/*
 * Error event with a caller message, which may be null, under the not-saved title.
 */
package com.obtavan.netnanny.events

import ru.escapetech.zift.parent.R

class ModeChangeError(override val message: String?) : ErrorEvent(message, getString(R.string.your_changes_were_not_saved))
