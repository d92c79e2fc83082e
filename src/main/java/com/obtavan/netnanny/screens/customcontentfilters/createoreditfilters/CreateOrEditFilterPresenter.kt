/*
 * Backs a screen that creates or edits a custom content filter, which is a description plus a list
 * of words that is sent to the server and mirrored into the local Realm database. onStart loads
 * any stored category into both the initial and the current fields. The view callbacks then change
 * only the current fields, and onBackPressed compares the two sets of fields to decide whether to
 * ask about saving. Saving and deleting run the server call on the io scheduler, handle the result
 * on the main thread, disable the view while waiting and go back a screen on success. Dialog
 * answers come back through onResult, keyed by the request code.
 */
package com.obtavan.netnanny.screens.customcontentfilters.createoreditfilters

import android.content.Intent

import com.obtavan.netnanny.api.NetNannyApi
import com.obtavan.netnanny.core.inRealmAsync
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.controllers.ParentController
import com.obtavan.netnanny.core.model.CustomCategory
import com.obtavan.netnanny.core.model.fromApi
import com.obtavan.netnanny.screens.base.BasePresenter
import com.obtavan.netnanny.screens.base.DialogData
import com.obtavan.netnanny.screens.base.InputDialog
import com.obtavan.netnanny.screens.customcontentfilters.createoreditfilters.CreateOrEditFilterContract.Presenter
import com.obtavan.netnanny.screens.customcontentfilters.createoreditfilters.CreateOrEditFilterContract.View
import com.obtavan.netnanny.screens.main.MainContract

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.Realm

import java.util.Locale

import ru.escapetech.zift.parent.R

class CreateOrEditFilterPresenter(
    override val view: View,
    args: Pair<String?, Int?>
) : BasePresenter<CreateOrEditFilterContract.View>(), Presenter {

    private var childId = args.first
    /**
     * The Int id is kept as a string. In onDoneClicked the value "0" selects creation, so
     * Pair("c1", 0) gives categoryId "0" and saving adds a new category instead of updating one.
     */
    private var categoryId = args.second?.toString()

    // Variables to save/restore state
    private var initialTitle = ""
    /**
     * Words are held as a set so that neither reordering nor duplicates count as a change, while
     * currentWords stays a list to keep the display order.
     */
    private var initialWords = emptySet<String>()
    private var currentTitle = ""
    private var currentWords = listOf<String>()

    override fun onBackPressed(): Boolean {
        var result = true

        // Make sure keyboard is hidden
        view.hideKeyBoard()

        // Both titles are trimmed and the words are compared as sets, so ["a","b"] against
        // {"b","a"} counts as unchanged. Any difference shows the save dialog, and its answer
        // returns through onResult as ACTION_OK or ACTION_CANCEL.
        if (currentTitle != initialTitle || currentWords.toSet() != initialWords) {
            // Display dialog asking to save
            view.displayDialogRequest(
                DialogData(
                    title = getString(R.string.save_changes),
                    message = getString(R.string.changes_to_this_custom_content_filter),
                    actions = listOf(
                        DialogData.ActionData(
                            text = getString(R.string.apply_changes),
                            action = DialogData.ActionData.ACTION_OK
                        ),
                        DialogData.ActionData(
                            text = getString(R.string.cancel),
                            action = DialogData.ActionData.ACTION_CANCEL
                        )
                    )
                )
            )
        } else {
            // Back out: doBack has taken the back press, so true keeps it from going back a second screen
            mainPresenter?.doBack()
        }

        return result
    }

    override fun onAboutClicked() {
        DataCollectionController.sendEvent(
            DataCollectionController.Event.BUTTON_ABOUT_CONTENT_FILTER
        )
    }

    override fun onDescriptionChanged(text: String) {
        // The text is trimmed so that spaces typed at either end do not register as a change
        // against the trimmed initial title.
        currentTitle = text.trim()
    }

    override fun onAddClicked() {
        view.displayInputDialog(InputDialog.ACTION_INPUT, getString(R.string.enter_a_word_or_phrase))
    }

    override fun onRemoveWordClicked(word: String) {
        view.hideKeyBoard()

        // This removes every entry exactly equal to the word, with case mattering, and then
        // redraws the whole list.
        currentWords = currentWords.filterNot { it == word }
        view.showCustomCategory(currentTitle, currentWords)
    }

    override fun onDoneClicked() {
        view.hideKeyBoard()
        view.setEnabled(false)
        // The value "0" goes to the add call. Any other value goes to the update call, which needs
        // categoryId to be non-null.
        val single = if (categoryId == "0") {
            NetNannyApi
                .ContentApi
                .addCustomCategory(
                    groupId = ParentController.groupId.orEmpty(),
                    description = currentTitle,
                    words = currentWords,
                    urls = emptyList()
                )
        } else {
            NetNannyApi
                .ContentApi
                .updateCustomCategory(
                    groupId = ParentController.groupId.orEmpty(),
                    categoryId = categoryId!!,
                    description = currentTitle,
                    words = currentWords,
                    urls = emptyList()
                )
        }
        // Sending the category to the server and saving the returned one locally
        val disposable = single.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                // Runs after either success or error, undoing the setEnabled(false) above.
                view.setEnabled(true)
            }
            .doOnSuccess {
                mainPresenter?.doBack()
            }
            .doOnSuccess {
                // Only the first category in the server response is converted and stored locally.
                // An empty or null list stores nothing.
                inRealmAsync { realm ->
                    it.categories?.map { it.fromApi() }?.firstOrNull()?.let { category ->
                        realm.copyToRealmOrUpdate(category)
                    }
                }
            }
            .doOnError {
                // The empty error handler in subscribe below keeps this already-handled error from
                // being raised again as unhandled.
                view.displayInfoDialog(
                    title = getString(R.string.failed_to_apply_changes),
                    message = getString(R.string.please_check_your_network_connection_and_try_again)
                )
            }
            .subscribe({ }, { })

        compositeDisposable.add(disposable)
    }

    override fun onRemoveClicked() {
        view.hideKeyBoard()
        view.setEnabled(false)

        // With no category id, the delete request is sent with "0".
        val disposable = NetNannyApi
            .ContentApi
            .deleteCustomCategory(ParentController.groupId.orEmpty(), categoryId ?: "0")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                view.setEnabled(true)
            }
            .doOnSuccess {
                // On success this goes through mainPresenter's onBackPressed, whereas saving calls
                // doBack.
                mainPresenter?.onBackPressed()
            }
            .doOnSuccess {
                inRealmAsync { realm ->
                    realm.where(CustomCategory::class.java)
                        .equalTo("id", categoryId ?: "")
                        .findFirst()
                        ?.deleteFromRealm()
                }
            }
            .subscribe({ }, {
                view.displayInfoDialog(
                    title = getString(R.string.failed_to_apply_changes),
                    message = getString(R.string.please_check_your_network_connection_and_try_again)
                )
            })

        compositeDisposable.add(disposable)
    }

    override fun onStart() {
        super.onStart()
        // The button is hidden by default, so a new filter, or an id not found locally, offers no
        // delete button.
        view.setRemoveButtonVisible(false)

        // Loading information
        categoryId?.let { categoryId ->
            val category = Realm
                .getDefaultInstance()
                .where(CustomCategory::class.java)
                .equalTo("id", categoryId)
                .findFirst()

            if (category != null) {
                view.setRemoveButtonVisible(true)

                initialTitle = category.description.trim()
                initialWords = category.keywords?.toSet() ?: emptySet()
                currentTitle = initialTitle
                // The current values start as copies of the stored ones, so an untouched screen
                // compares equal in onBackPressed.
                currentWords = initialWords.toList()

                view.showCustomCategory(currentTitle, currentWords)
            }
        }
    }

    override fun onResult(requestCode: Int, result: String?, resultIntent: Intent?, error: Throwable?) {
        super.onResult(requestCode, result, resultIntent, error)

        when (requestCode) {
            DialogData.ActionData.ACTION_OK -> { // Save
                onDoneClicked()
            }
            DialogData.ActionData.ACTION_CANCEL -> { // Back
                mainPresenter?.doBack()
            }
            InputDialog.ACTION_INPUT -> { // Add word
                // The input dialog returns its text in the "text" extra, and null or blank input
                // adds nothing.
                val value = resultIntent?.getStringExtra("text")
                if (!value.isNullOrBlank()) {
                    // The duplicate check ignores case in the default locale, so "Cats" is not
                    // added when "cats" exists. A new word is stored exactly as typed.
                    val list = currentWords.map { it.toLowerCase(Locale.getDefault()) }
                    if (!list.contains(value.toLowerCase(Locale.getDefault()))) {
                        currentWords += value.orEmpty()
                        view.showCustomCategory(currentTitle, currentWords)
                    }
                }
            }
        }
    }
}
