/*
 * Error event for a failed category setting save, pairing the internet-check message with the
 * not-saved title.
 */
package com.obtavan.netnanny.events

import ru.escapetech.zift.parent.R

class CategorySettingChangeError : ErrorEvent(getString(R.string.please_check_that_your_device_is_connected_to_the_internet_), getString(R.string.your_changes_were_not_saved))
