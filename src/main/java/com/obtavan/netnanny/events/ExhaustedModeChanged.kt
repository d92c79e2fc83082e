/*
 * Success event titled with the exhausted-mode-changed text, resolved at construction; its message
 * stays null.
 */
package com.obtavan.netnanny.events

import ru.escapetech.zift.parent.R

class ExhaustedModeChanged : BaseEvent(title = getEventString(R.string.exhausted_mode_successfully_changed))
