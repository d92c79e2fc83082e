/*
 * Error event for a failed website setting save. A null message falls back to the internet-check
 * text, and the title is always the not-saved text.
 */
package com.obtavan.netnanny.events

import ru.escapetech.zift.parent.R

class WebsiteSettingChangeError(message: String?) : ErrorEvent(message ?: getString(R.string.please_check_that_your_device_is_connected_to_the_internet_),
    getString(R.string.your_changes_were_not_saved)
)
