/*
 * Error event whose message is the localized timeout text and whose title is null.
 */
package com.obtavan.netnanny.events

import ru.escapetech.zift.parent.R

class TimeoutError : ErrorEvent(getString(R.string.timeout))
