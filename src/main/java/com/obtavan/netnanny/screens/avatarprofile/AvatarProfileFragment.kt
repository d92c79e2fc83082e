/*
 * Connects the avatar-profile layout to its presenter in two directions. Click listeners and a
 * text-change stream forward user input to the presenter, and the presenter pushes state back
 * through the show and display methods. Each default avatar is identified by the string tag placed
 * on its image view, and both the click handler and showAvatar match on that tag. The tags
 * therefore have to be set in onViewCreated before any click or showAvatar call. Selection stays
 * exclusive because every avatar and camera view is cleared before one is marked, and the
 * photo-source dialog reaches the presenter through its parent fragment.
 */
package com.obtavan.netnanny.screens.avatarprofile

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.View
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import com.obtavan.netnanny.isUUID
import com.obtavan.netnanny.core.model.Gender
import com.obtavan.netnanny.screens.PresenterInjector
import com.obtavan.netnanny.screens.base.BaseFragment
import com.obtavan.netnanny.system.FileManager
import com.jakewharton.rxbinding3.widget.textChanges
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_avatar_profile.view.*
import ru.escapetech.zift.parent.R

class AvatarProfileFragment : BaseFragment<AvatarProfileContract.Presenter>(),
    AvatarProfileContract.View {

    /**
     * Built on first access, so the fragment must already be attached when it is read, or
     * requireContext throws.
     */
    val divider: DividerItemDecoration by lazy {
        DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
            setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.divider)!!)
        }
    }

    override val layoutResource: Int = R.layout.fragment_avatar_profile

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The left button delegates to the main presenter's back handling, and the right button
        // submits through onDoneClicked.
        requireView().customActionBar.setOnLeftClicked { mainPresenter?.onBackPressed() }
        requireView().customActionBar.setOnRightClicked { presenter?.onDoneClicked() }

        // The tag is the default avatar id passed to the presenter on click
        requireView().girl1.tag  = "avatar_girl_1"
        requireView().girl2.tag = "avatar_girl_2"
        requireView().girl3.tag = "avatar_girl_3"
        requireView().boy1.tag = "avatar_boy_1"
        requireView().boy2.tag = "avatar_boy_2"
        requireView().boy3.tag = "avatar_boy_3"

        listOf(
            requireView().girl1,
            requireView().girl2,
            requireView().girl3,
            requireView().boy1,
            requireView().boy2,
            requireView().boy3
        ).forEach {
            // The inner it is the clicked view, so its tag is read when the click happens. A tag
            // that is not a String would make the cast throw.
            it.setOnClickListener {
                presenter?.onDefaultAvatarClicked(it.tag as String)
            }
        }

        requireView().camera.setOnClickListener { presenter?.onCameraClicked() }

        requireView().genderMale.setOnClickListener { presenter?.onGenderClicked(Gender.MALE) }
        requireView().genderFemale.setOnClickListener { presenter?.onGenderClicked(Gender.FEMALE) }

        requireView().ageRoot.setOnClickListener {
            presenter?.onAgeClicked()
        }
    }

    override fun onStart() {
        super.onStart()
        // textChanges also fires for programmatic setText, so a showName call is echoed back to
        // the presenter through onNameChanged.
        compositeDisposable.add(
            requireView().nameTextVIew
                .textChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { presenter?.onNameChanged(it.toString()) }
        )

    }

    /**
     * Hands this view and the "EXTRA_STRING" argument to the injector. requireArguments throws if
     * the fragment was created without arguments.
     */
    override fun askPresenter() {
        PresenterInjector.getInstance()
            .injectPresenter(this, requireArguments().getString("EXTRA_STRING"))
    }

    /**
     * Covers the action bar, the name field and every control that has a click listener, so all
     * input can be frozen or restored in one call.
     */
    override fun setEnabled(value: Boolean) {
        listOf<View>(
            requireView().customActionBar,
            requireView().ageRoot,
            requireView().genderMale,
            requireView().genderFemale,
            requireView().nameTextVIew,
            requireView().girl1,
            requireView().girl2,
            requireView().girl3,
            requireView().boy1,
            requireView().boy2,
            requireView().boy3,
            requireView().camera
        ).forEach {
            it.isEnabled = value
        }
    }

    override fun showAvatar(userId: String, avatarId: String) {

        // The avatar view is given both ids, and the loop below only updates the selection
        // highlight.
        requireView().avatar.setAvatar(userId, avatarId)
        listOf(
            requireView().girl1,
            requireView().girl2,
            requireView().girl3,
            requireView().boy1,
            requireView().boy2,
            requireView().boy3,
            requireView().camera
        ).forEach {
            it.isSelected = false
        }
        // If isUUID() is true, the camera is highlighted. Otherwise the avatar whose tag matches
        // is highlighted: "avatar_boy_2" selects boy2, and an unmatched id leaves nothing
        // selected.
        if (avatarId.isUUID()) {
            requireView().camera.isSelected = true
        } else {
            listOf(
                requireView().girl1,
                requireView().girl2,
                requireView().girl3,
                requireView().boy1,
                requireView().boy2,
                requireView().boy3
            ).find {
                it.tag == avatarId
            }?.isSelected = true
        }
    }

    override fun showSelectedPhoto(photoId: String) {
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, and
        // that result goes straight to setImage.
        requireView().avatar.setImage(
            BitmapFactory.decodeFile(
                FileManager.getPhotoFile(photoId).absolutePath
            )
        )
        listOf(
            requireView().girl1,
            requireView().girl2,
            requireView().girl3,
            requireView().boy1,
            requireView().boy2,
            requireView().boy3,
            requireView().camera
        ).forEach {
            it.isSelected = false
        }
        requireView().camera.isSelected = true
    }

    override fun showName(name: String) {
        requireView().nameTextVIew.setText(name)
    }

    override fun showGender(gender: Gender) {
        // For MALE or FEMALE exactly one button is selected. Any other value clears both.
        requireView().genderMale.isSelected = gender == Gender.MALE
        requireView().genderFemale.isSelected = gender == Gender.FEMALE
    }

    override fun showAge(age: Int) {
        requireView().ageTextView.text = age.toString()
    }

    override fun displayAgesMenu(ages: List<Int>) {
        PopupMenu(
            ContextThemeWrapper(
                requireActivity(),
                R.style.Widget_MaterialComponents_PopupMenu_NarrowPopupMenuStyle
            ),
            requireView().ageTextView
        ).apply {
            ages.forEach {
                // The age serves as both item id and title, for example age 7 gives id 7 and label
                // "7", so the listener can send itemId as the age.
                menu.add(Menu.NONE, it, Menu.NONE, it.toString())
            }
            setOnMenuItemClickListener {
                presenter?.onAgeChanged(it.itemId)
                // Returning true marks the click as handled.
                true
            }
            show()
        }
    }

    override fun displaySelectPhotoMenu() {
        // Using childFragmentManager makes this fragment the dialog's parentFragment, which the
        // cast inside ActionDialog depends on.
        ActionDialog().show(childFragmentManager, ActionDialog::class.java.simpleName)
    }

    class ActionDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val choices = listOf(
                getString(R.string.take_a_photo),
                getString(R.string.choose_from_gallery)
            )
            return AlertDialog.Builder(requireContext(), R.style.Dialog)
                .setItems(choices.toTypedArray()) { _, which ->
                    val presenter =
                        (parentFragment as AvatarProfileFragment).presenter
                    presenter?.run {
                        // which is the index into choices: 0 is take a photo, and any other index
                        // means the gallery.
                        when (which) {
                            0 -> onTakePhotoClicked()
                            else -> onGalleryPhotoClicked()
                        }
                    }
                    // The dialog closes after the chosen action is dispatched, and also when the
                    // presenter is null.
                    dismiss()
                }.create()
        }

    }
}
