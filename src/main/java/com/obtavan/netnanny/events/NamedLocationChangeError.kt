/*
 * Error event for a failed location save. true selects the name-exists message and false selects
 * the generic failure message, both under the not-saved title.
 */
package com.obtavan.netnanny.events

import ru.escapetech.zift.parent.R

class NamedLocationChangeError(notUniqueError: Boolean) : ErrorEvent(getString(if (notUniqueError) R.string.location_with_this_name_exists else R.string.failed_to_add_or_update_location),
    getString(R.string.your_changes_were_not_saved))
