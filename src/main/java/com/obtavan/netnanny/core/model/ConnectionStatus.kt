/*
 * Connection states; only GREEN carries a drawable, the others have null.
 */
package com.obtavan.netnanny.core.model

import ru.escapetech.zift.parent.R

enum class ConnectionStatus(val res: Int?) {
    GREEN(R.drawable.ring_connection_status_active),
    TRANSPARENT(null),
    UNKNOWN(null)
}
