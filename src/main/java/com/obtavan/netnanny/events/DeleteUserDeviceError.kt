/*
 * Error event for a failed device deletion, pairing the network-retry message with the
 * failed-changes title.
 */
package com.obtavan.netnanny.events

import ru.escapetech.zift.parent.R

class DeleteUserDeviceError : ErrorEvent(getString(R.string.please_check_your_network_connection_and_try_again),
          getString(R.string.failed_to_apply_changes))
