/*
 * Three device kinds that carry no data beyond their constant names.
 */
package com.obtavan.netnanny.core.model

enum class DeviceType {
    PHONE,
    TABLET,
    OTHER
}
