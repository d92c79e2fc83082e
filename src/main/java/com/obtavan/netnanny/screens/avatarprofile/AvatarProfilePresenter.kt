/*
 * Keeps an editable copy of a child's name, age, gender and either a default avatar or a chosen
 * photo, loading it once from Realm on first start and sending it through
 * ChildrenController.updateChild when done is pressed. Each change is stored in a field, and
 * updateView pushes the non-null fields to the view. Picking an avatar clears the photo, and a
 * camera or gallery result clears the avatar, so at most one image id is set at a time. The save
 * outcome arrives later in onEvents: an error re-enables the view and shows a dialog, while
 * success leaves the screen through the main presenter.
 */
package com.obtavan.netnanny.screens.avatarprofile

import android.content.Intent

import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.controllers.ChildrenController
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.model.Gender
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.core.model.toGender
import com.obtavan.netnanny.events.Event
import com.obtavan.netnanny.events.UserUpdateError
import com.obtavan.netnanny.events.UserUpdateSuccess
import com.obtavan.netnanny.screens.base.BasePresenter

import io.realm.Realm

import ru.escapetech.zift.parent.R

class AvatarProfilePresenter(
    override val view: AvatarProfileContract.View,
    private val childId: String
) : BasePresenter<AvatarProfileContract.View>(), AvatarProfileContract.Presenter {

    /**
     * All fields start null and stay null until onStart loads them or the user sets them;
     * updateView skips a null field, and updateChild receives it as null.
     */
    private var name: String? = null
    private var age: Int? = null
    private var gender: Gender? = null
    private var avatarId: String? = null
    private var photoId: String? = null
    override fun onDoneClicked() {
        // A null or blank name returns before the view is disabled, so nothing is sent and the
        // screen stays usable.
        val name = name?.takeIf { it.isNotBlank() } ?: return
        // The view stays disabled until a UserUpdateError re-enables it or a UserUpdateSuccess
        // closes the screen.
        view.setEnabled(false)
        ChildrenController.updateChild(childId, name, age, gender?.string, avatarId, photoId)
        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_EDIT_CHILD_DONE)
    }

    /**
     * No updateView here, because the text already comes from the view's own input.
     */
    override fun onNameChanged(name: String) {
        this.name = name
    }

    override fun onDefaultAvatarClicked(defaultAvatarId: String) {
        this.photoId = null
        this.avatarId = defaultAvatarId
        updateView()
        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_EDIT_CHILD_AVATAR)
    }

    override fun onCameraClicked() {
        view.displaySelectPhotoMenu()
        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_EDIT_CHILD_CAMERA)
    }

    override fun onAgeClicked() {
        // Offers the ages 1 through 21 inclusive, 21 entries in all.
        view.displayAgesMenu((1..21).toList())
        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_EDIT_CHILD_AGE)
    }

    override fun onAgeChanged(age: Int) {
        this.age = age
        updateView()
    }

    override fun onGenderClicked(gender: Gender) {
        this.gender = gender
        updateView()
    }

    override fun onTakePhotoClicked() {
        // Does nothing when there is no main presenter; the result comes back in onResult under
        // PHOTO_RESULT_CODE.
        mainPresenter?.run {
            doCapturePhoto(PHOTO_RESULT_CODE)
        }
    }

    override fun onGalleryPhotoClicked() {
        mainPresenter?.run {
            doChoosePhotoFromGallery(GALLERY_RESULT_CODE)
        }
    }

    override fun onResult(requestCode: Int, result: String?, resultIntent: Intent?, error: Throwable?) {
        when (requestCode) {
            PHOTO_RESULT_CODE, GALLERY_RESULT_CODE -> {
                avatarId = null
                // The result string becomes the photo id; a null result leaves both image ids
                // null, so updateView shows neither.
                photoId = result
                updateView()
            }
            else -> super.onResult(requestCode, result, resultIntent, error)
        }
    }

    override fun onBackPressed(): Boolean {
        DataCollectionController.sendEvent(DataCollectionController.Event.BUTTON_EDIT_CHILD_CANCEL)
        return super.onBackPressed()
    }

    /**
     * Only non-null fields are pushed, so a null field leaves whatever the view already shows.
     */
    private fun updateView() {
        gender?.let {
            view.showGender(it)
        }
        age?.let {
            view.showAge(it)
        }
        name?.let {
            view.showName(it)
        }
        avatarId?.let {
            view.showAvatar(childId, it)
        }
        photoId?.let {
            view.showSelectedPhoto(it)
        }
    }

    override fun onStart() {
        super.onStart()

        // If the stored child has no name, name stays null and the lookup runs again on the next
        // start.
        if (name == null) {
            // do only once, on first start. when activity is recreated,
            // we already have all the child info
            val child = Realm.getDefaultInstance().where(User::class.java).equalTo("id", childId).findFirst()
            if (child != null) {
                name = child.baseInfo?.name
                age = child.baseInfo?.age
                gender = child.baseInfo?.gender?.toGender()
                avatarId = child.baseInfo?.avatarId
            }
        }

        // enough to only set what is set if not null
        updateView()

        DataCollectionController.sendEvent(DataCollectionController.Event.SCREEN_EDIT_CHILD)
    }

    override fun onEvents(events: Set<Event>) {
        // Each handled update event is removed from GlobalStates so it is not processed again, and
        // any other event is passed on to the base presenter.
        events.forEach { event ->
            when (event) {
                is UserUpdateError -> {
                    view.setEnabled(true)
                    view.displayInfoDialog(getString(R.string.please_check_that_your_device_is_connected_to_the_internet_), getString(R.string.your_changes_were_not_saved))
                    GlobalStates.removeEvent(event)
                }
                is UserUpdateSuccess -> {
                    // On success the screen is closed through the main presenter's back handling.
                    mainPresenter?.onBackPressed()
                    GlobalStates.removeEvent(event)
                }
                else -> super.onEvents(events)
            }
        }
    }

    companion object {
        /**
         * These request codes let onResult recognise the camera and gallery results, which are
         * both handled the same way.
         */
        private const val PHOTO_RESULT_CODE = 35
        private const val GALLERY_RESULT_CODE = 30
    }
}
