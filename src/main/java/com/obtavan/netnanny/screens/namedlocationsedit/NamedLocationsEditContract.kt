/*
 * Defines the contract between the named-location edit screen and its presenter. The view takes
 * the state the presenter pushes into it: name, address, alert toggles, the family selection and
 * enabled flags. The presenter takes each user action from the form.
 */
package com.obtavan.netnanny.screens.namedlocationsedit

import com.obtavan.netnanny.core.model.UserBaseInfo
import com.obtavan.netnanny.screens.base.BaseContract

interface NamedLocationsEditContract {

    interface View : BaseContract.View {
        fun setDeleteVisible(value: Boolean)
        fun setName(name: String?)
        fun setAddress(address: String)
        fun setAlertArrived(enabled: Boolean)
        fun setAlertLeaved(enabled: Boolean)
        /**
         * Each pair holds a child and whether that child is currently checked in the selection.
         */
        fun displayFamilyDialog(family: List<Pair<UserBaseInfo, Boolean>>)
        /**
         * The presenter passes whole as true when the number of selected ids equals the number of
         * children.
         */
        fun setFamily(list: List<String>, whole: Boolean)
        fun clear()
        fun setSaveEnabled(enabled: Boolean)
        fun setControlsEnabled(enabled: Boolean)
    }

    interface Presenter: BaseContract.Presenter<View> {
        fun onNameChanged(name: String)
        fun onAlertArrivedChanged(checked: Boolean)
        fun onAlertLeavedChanged(checked: Boolean)
        fun onFamilyClicked()
        fun onFamilySelected(checkedIds: List<String>?)
        fun onRemoveLocationClicked()
        fun onClearClicked()
        fun onSaveClicked()
        fun onCancelClicked()
    }

}
