/*
 * Tests the child profile settings: rule switches; name, age, gender and photo edits; the primary
 * device; profile removal; and installed devices. Each is checked on screen and in the backend's
 * users table. `openSettings` reaches the screen through the avatar, and `emma` reads that child's
 * stored row, returning null once it is removed. Photo steps answer the activities the app starts,
 * in order: `answer` returns a result for the pending request, and `crop` first writes a file at
 * the output address the cropper was given. One test closes the backend first to check the failure
 * messages.
 */
package com.obtavan.netnanny.screens.profilesettings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.widget.TextView
import com.google.gson.JsonObject
import device.Device
import device.phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.escapetech.zift.parent.R
import server.FakeBackend
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    private fun Device.openSettings() { tap("OK"); tap("userAvatar"); tap("profileSettings") }
    private fun FakeBackend.emma(): JsonObject? = stored("users").firstOrNull { it["id"].asString == "u-emma" }

    /** Hands the app back what the other app (camera, gallery, cropper) it started would. */
    private fun Device.answer(action: String, data: Intent = Intent()) {
        // Pops the oldest pending request, so answers must follow the order in which the app
        // started them.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        // Implicit intents are matched by action and explicit ones by class name.
        assertEquals(action, started.action ?: started.component?.className)
        // Delivers RESULT_OK with the given data to the activity, as a finished activity would.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data)
        settle()
    }

    private fun Device.crop() {
        // Peeks instead of popping, so `answer` can still consume and check the same request.
        val out = shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra<Uri>("com.yalantis.ucrop.OutputUri")!!
        // Writes three bytes so that a file exists at the output path before the result arrives.
        File(out.path!!).writeBytes(byteArrayOf(1, 2, 3))
        answer("com.yalantis.ucrop.UCropActivity")
    }

    @Test
    fun rulesToggledInProfileSettingsAreStored() = phone { device, backend ->
        device.openSettings()
        // Both switches start on, and one tap each turns them off.
        device.tap("maskProfanity")
        device.tap("appRemovalProtection")
        device.settle(1000)
        assertTrue(device.screen().contains("maskProfanity Switch \"Mask profanity\" unchecked"))
        val settings = backend.emma()!!["settings"].asJsonObject
        assertFalse(settings["mask_profanity"].asBoolean)
        assertFalse(settings["zift_removal_protection"].asBoolean)
        // force_safe_search was not touched and stays true.
        assertTrue(settings["force_safe_search"].asBoolean)
        device.tap("contentFilters")
        assertTrue(device.screen().contains("\"Profile settings\""))
    }

    @Test
    fun nameAgeGenderAndAPhotoFromTheGalleryOrTheCameraAreSaved() = phone { device, backend ->
        device.openSettings()
        device.tap("avatarProfilePicture")
        // A blank name blocks Done, so the editor stays on the Child profile screen.
        device.type("nameTextVIew", " ")
        device.tap("Done")
        assertTrue(device.screen().contains("\"Child profile\""))
        device.type("nameTextVIew", "Emmy")
        device.tap("ageRoot")
        device.tap("6")
        device.tap("genderMale")
        device.tap("camera")
        device.tap("Choose from gallery")
        // The gallery is opened as a document picker, and its result then goes to the cropper.
        device.answer(Intent.ACTION_OPEN_DOCUMENT, Intent().setData(Uri.parse("content://gallery/1")))
        device.crop()
        // Registers an activity for the capture intent so that it resolves in the package manager.
        shadowOf(device.activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        device.tap("camera")
        device.tap("Take a photo")
        // The camera permission is requested first and answered by hand. The test grants it on the
        // shadow application and calls the result callback with 0, which means granted.
        val asked = shadowOf(device.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        shadowOf(device.activity.application).grantPermissions(Manifest.permission.CAMERA)
        device.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        device.settle()
        device.answer(MediaStore.ACTION_IMAGE_CAPTURE)
        device.crop()
        assertTrue(device.screen().contains("genderMale MaterialTextView \"Boy\" selected"))
        assertTrue(device.screen().contains("camera MaterialTextView \"Photo\" selected"))
        device.tap("Done")
        device.settle(1500)
        assertTrue(device.screen().contains("\"Profile settings\""))
        val emma = backend.emma()!!
        // Age is stored as text and gender as M.
        assertEquals(listOf("Emmy", "6", "M"), listOf("name", "age", "sex").map { emma[it].asString })
        // The saved avatar is no longer the one seeded for Emma.
        assertNotEquals("avatar_girl_2", emma["avatar_id"].asString)
    }

    @Test
    fun withoutTheServerAChangeIsUndoneOrRefusedAndSaidSo() = phone { device, backend ->
        device.openSettings()
        // Closes the backend so that the later requests fail.
        backend.close()
        device.tap("maskProfanity")
        device.settle(4000)
        // Reads the toast text through the view with id text.
        val toast = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.text).text.toString()
        assertEquals("Please check that your device is connected to the internet.", toast)
        // After the failed request, the switch is back to checked.
        assertTrue(device.screen().contains("maskProfanity Switch \"Mask profanity\" checked"))
        device.tap("avatarProfilePicture")
        device.tap("Done")
        device.settle(4000)
        assertTrue(device.screen().contains("Your changes were not saved"))
        device.tap("OK")
        device.tap("backButton")
        device.tap("removeProfileButton")
        device.tap("Remove")
        device.settle(4000)
        assertTrue(device.screen().contains("Failed to remove the profile"))
    }

    @Test
    fun aProfileIsRemovedOnlyAfterTheConfirmation() = phone { device, backend ->
        device.openSettings()
        device.tap("removeProfileButton")
        // The confirmation lists the child's devices, here including the laptop.
        assertTrue(device.screen().contains("Emma's laptop"))
        device.tap("Cancel")
        device.settle(1000)
        assertTrue(backend.emma() != null)
        device.tap("removeProfileButton")
        device.tap("Remove")
        device.settle(1500)
        // After removal, the app shows a screen containing Manage requests, and the child's row is
        // gone from the backend.
        assertTrue(device.screen().contains("Manage requests"))
        assertEquals(null, backend.emma())
    }

    @Test
    fun theChosenPrimaryDeviceIsStored() = phone { device, backend ->
        device.openSettings()
        device.tap("deviceAndDeviceStatus")
        assertTrue(device.screen().contains("primaryDeviceTextView MaterialTextView \"Emma's phone\""))
        device.tap("primaryDeviceTextView")
        device.tap("Emma's laptop")
        device.settle(1500)
        assertTrue(device.screen().contains("primaryDeviceTextView MaterialTextView \"Emma's laptop\""))
        assertEquals("d-emma-laptop", backend.emma()!!["primary_device_id"].asString)
    }

    @Test
    fun installsShowEveryDeviceAndTheSeatsAndRemoveOne() = phone { device, backend ->
        device.tap("OK")
        device.tap("menuButton")
        device.tap("Manage installs")
        device.settle(1000)
        // The header reads 3/1, and after one removal it reads 2/1.
        assertTrue(device.screen().contains("Installed devices 3/1"))
        assertTrue(device.screen().contains("Liam's iPad"))
        // The first remove button removes Emma's phone, leaving the laptop as her only stored
        // device.
        device.tap("remove")
        device.tap("Remove")
        device.settle(1500)
        assertTrue(device.screen().contains("Installed devices 2/1"))
        assertFalse(device.screen().contains("Emma's phone"))
        assertEquals(listOf("d-emma-laptop"), backend.emma()!!["devices"].asJsonArray.map { it.asJsonObject["id"].asString })
    }
}
