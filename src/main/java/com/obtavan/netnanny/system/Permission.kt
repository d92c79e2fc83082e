/*
 * Maps app permissions to Android permission strings and defines permission request codes.
 */
package com.obtavan.netnanny.system

import android.Manifest

enum class Permission(val androidPermission: String) {
    CAMERA(Manifest.permission.CAMERA)
}

const val CAMERA_PERMISSION_REQUEST = 1
const val LOCATION_PERMISSION_REQUEST = 5
