/*
 * Generic setting-save error event: the internet-check message plus the not-saved title, both
 * resolved at construction.
 */
package com.obtavan.netnanny.events

import ru.escapetech.zift.parent.R

class SettingChangeError : ErrorEvent(getString(R.string.please_check_that_your_device_is_connected_to_the_internet_),
                                               getString(R.string.your_changes_were_not_saved))
