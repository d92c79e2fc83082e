/*
 * Declares the two sides of the avatar-profile screen. The presenter receives user events from the
 * view, and the view exposes setters that the presenter calls to render the avatar, photo, name,
 * gender, age and menus.
 */
package com.obtavan.netnanny.screens.avatarprofile

import com.obtavan.netnanny.core.model.Gender
import com.obtavan.netnanny.screens.base.BaseContract

interface AvatarProfileContract {
    interface View : BaseContract.View {
        fun showAvatar(userId: String, avatarId: String)
        /**
         * Marks the camera choice as the selected source, in addition to showing the photo.
         */
        fun showSelectedPhoto(photoId: String)
        fun showName(name: String)
        fun showGender(gender: Gender)
        fun showAge(age: Int)
        fun displayAgesMenu(ages: List<Int>)
        fun displaySelectPhotoMenu()
        fun setEnabled(value: Boolean)
    }

    interface Presenter : BaseContract.Presenter<View> {
        fun onDefaultAvatarClicked(defaultAvatarId: String)
        fun onCameraClicked()
        fun onGalleryPhotoClicked()
        fun onTakePhotoClicked()
        fun onNameChanged(name: String)
        fun onGenderClicked(gender: Gender)
        fun onAgeClicked()
        /**
         * The fragment passes the clicked menu item's id, which it sets to the age value itself.
         */
        fun onAgeChanged(age: Int)
        fun onDoneClicked()
    }
}
