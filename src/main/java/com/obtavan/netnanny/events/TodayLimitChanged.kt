/*
 * Success event titled with the time-updated text; its message stays null.
 */
package com.obtavan.netnanny.events

import ru.escapetech.zift.parent.R

class TodayLimitChanged : BaseEvent(title = getEventString(R.string.time_successfully_updated))
