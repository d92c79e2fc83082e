/*
 * Edits one child's weekly schedule of time blocks, one day at a time, and keeps all changes in
 * memory until they are saved. onStart loads the user from Realm and splits every stored block
 * into one single-day copy per active day, so each day can be rebuilt on its own. Taps, drags and
 * the mode picker change a single pending editTimeBlock, and apply() writes it back into
 * timeBlocks, trimming or splitting the blocks it overlaps and merging neighbours of the same
 * mode. displayTimeBlocks redraws the chosen day and records the first free gap for the next new
 * block. Save sends the whole list to the API and writes the response to Realm, while back
 * compares the list with the snapshot taken at load.
 */
package com.obtavan.netnanny.screens.scheduleedit

import com.obtavan.netnanny.api.NetNannyApi
import com.obtavan.netnanny.core.GlobalStates
import com.obtavan.netnanny.core.controllers.ChildrenController
import com.obtavan.netnanny.core.controllers.DataCollectionController
import com.obtavan.netnanny.core.inRealmAsync
import com.obtavan.netnanny.core.model.ModeKind
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.core.model.UserMode
import com.obtavan.netnanny.core.model.UserTimeBlock
import com.obtavan.netnanny.core.model.Include
import com.obtavan.netnanny.core.model.clone
import com.obtavan.netnanny.core.model.endTime
import com.obtavan.netnanny.core.model.fromApi
import com.obtavan.netnanny.core.model.isActiveOnDay
import com.obtavan.netnanny.core.model.toApi
import com.obtavan.netnanny.core.model.toModeKind
import com.obtavan.netnanny.events.ScheduleChangeError
import com.obtavan.netnanny.screens.base.BasePresenter
import com.obtavan.netnanny.utils.delay

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.Realm
import io.realm.RealmList

import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * args holds the child id and the day index (0..6) shown first.
 */
class ScheduleEditPresenter(
    override val view: ScheduleEditContract.View,
    args: Pair<String, Int>
) : BasePresenter<ScheduleEditContract.View>(), ScheduleEditContract.Presenter {

    private val childId = args.first
    /**
     * Changed by onPickerClicked; apply, copy and toUserTimeBlock all work on this day.
     */
    private var dayOfWeek = args.second

    /**
     * Set only after a successful save, so that onBackPressed leaves without offering the save
     * dialog.
     */
    private var changesSaved = false
    /**
     * Block open in the editor or being dragged. While it is non-null, copy, day switching and
     * adding are ignored, and displayTimeBlocks leaves its ids out of the drawn list.
     */
    private var editTimeBlock: ScheduleEditContract.TimeBlock? = null
    /**
     * Start second and duration of the first free gap found by the last displayTimeBlocks, or null
     * when the day has no gap.
     */
    private var lastFreeRange: Pair<Int, Int>? = null
    /**
     * Counter for the ids of new and cloned blocks. onStart starts it at the highest loaded
     * numeric id, so ids taken from it are above every loaded id.
     */
    private var nextTimeBlockId: Long = 0
    private var user: User? = null
    /**
     * Keyed by UserMode.id, so a block's modeId can be looked up directly.
     */
    private var modes: Map<String, UserMode> = emptyMap()
    private var timeBlocks: List<UserTimeBlock> = emptyList()
    /**
     * Snapshot taken after denormalize. onBackPressed compares it with timeBlocks as sets.
     */
    private var initialTimeBlocks: List<UserTimeBlock> = emptyList()

    override fun onCopyScheduleClicked() {
        if (editTimeBlock == null) {
            // Days that have at least one non-default block, so the dialog can mark which targets
            // would be overwritten.
            val activeInDays = (0..6).filter { day ->
                timeBlocks.any { timeBlock -> !timeBlock.isDefault && timeBlock.isActiveOnDay(day) }
            }.toSet()
            view.displayCopyDialog(dayOfWeek, activeInDays)
        }
    }

    /**
     * Copies the current day onto each chosen day. Every chosen day loses its own blocks and gets
     * clones of the current day's blocks, each with a fresh id; all other days are kept. For
     * example, copying day 1 to {2, 3} replaces the blocks of days 2 and 3 with day 1's blocks.
     */
    override fun onCopyScheduleConfirmed(dayIndices: Set<Int>) {
        val copiedTimeBlocks = timeBlocks.filter { timeBlock ->
            timeBlock.isActiveOnDay(dayOfWeek)
        }

        val newTimeBlocks = dayIndices.map { index ->
            copiedTimeBlocks.map { timeBlock ->
                timeBlock.clone(toDays(index)).apply {
                    id = (++nextTimeBlockId).toString()
                }
            }
        }

        val existingTimeBlocks = (0..6).map { day ->
            if (day in dayIndices) emptyList() else timeBlocks.filter { timeBlock ->
                timeBlock.isActiveOnDay(day)
            }
        }

        timeBlocks = existingTimeBlocks.flatten() + newTimeBlocks.flatten()
        view.hideCopyDialog()
        displayTimeBlocks(false)
    }

    override fun onTimeBlockClicked(timeBlock: ScheduleEditContract.TimeBlock) {
        // A second tap on the same saved, non-standard block closes the editor. Any other tap
        // opens the tapped block, and the redraw hides it from the list while it is edited.
        if (editTimeBlock == timeBlock && !timeBlock.new && timeBlock.modeKind != ModeKind.STANDARD) {
            editTimeBlock = null
            view.setEditorVisibility(ScheduleEditContract.EditorVisibility.HIDDEN, null, false, false)
            view.setStretchTimeBlock(null)
        } else {
            editTimeBlock = timeBlock
            displayTimeBlocks(false)
            view.setEditorVisibility(ScheduleEditContract.EditorVisibility.FULL, timeBlock, false, false)
            view.setStretchTimeBlock(timeBlock)
        }
    }

    override fun onTimeBlockDeleteClicked(timeBlock: ScheduleEditContract.TimeBlock) {
        // Removes every stored block whose numeric id is among the view block's ids. A null id
        // counts as 0.
        timeBlocks = timeBlocks.filter { tb ->
            val id: Long = tb.id?.toLong() ?: 0L
            id !in timeBlock.ids
        }
        // Clears any pending edit and hides the editor before the list is redrawn.
        onEditorCancelClicked()
        displayTimeBlocks(false)
    }

    override fun onPickerClicked(pickerIndex: Int) {
        if (editTimeBlock == null) {
            dayOfWeek = pickerIndex
            // Passes scroll = true only here, when the day changes.
            displayTimeBlocks(true)
            view.setStretchTimeBlock(null)
        }
    }

    /**
     * Opens the editor on a new block that is not yet in timeBlocks; it is added only by apply. It
     * uses the last free gap if there is one. Otherwise it places one hour starting 30 minutes
     * before the tapped time, rounded down to a quarter hour and clamped to 00:00–23:00. For
     * example, secondsPosition 37800 gives minute 630, then 630 − 30 = 600, so the block is 36000
     * s for 3600 s (10:00–11:00).
     */
    override fun onAddModeClicked(addMode: ScheduleEditContract.AddMode, secondsPosition: Int) {
        if (editTimeBlock == null) {
            user?.modes?.find { it.id == addMode.id }?.let { userMode ->
                val freeRange = lastFreeRange ?: run {
                    val minute = secondsPosition / 60
                    val defaultStartMinute = (minute / 15 * 15 - 30).coerceAtLeast(0).coerceAtMost(60 * 23)
                    defaultStartMinute * 60 to 3600
                }

                ScheduleEditContract.TimeBlock(
                    userMode.toModeKind(),
                    emptySet(),
                    true,
                    freeRange.first,
                    freeRange.second
                ).also { timeBlock ->
                    editTimeBlock = timeBlock
                    view.setEditorVisibility(ScheduleEditContract.EditorVisibility.FULL, timeBlock, false, false)
                    view.setStretchTimeBlock(timeBlock)
                }
            }
        }
    }

    override fun onEditorCancelClicked() {
        // Redraws only when something was being edited, because only then was a block hidden from
        // the list.
        if (editTimeBlock != null) {
            editTimeBlock = null
            displayTimeBlocks(false)
        }
        view.setEditorVisibility(ScheduleEditContract.EditorVisibility.HIDDEN, null, false, false)
        view.setStretchTimeBlock(null)
    }

    override fun onEditorApplyClicked(clearStretchIndicators: Boolean) {
        // Scrolls before apply, because apply clears editTimeBlock through resetView.
        editTimeBlock?.let(view::scrollToTimeBlock)
        apply(clearStretchIndicators, true)
    }

    override fun onEditorCurrentModeClicked() {
        editTimeBlock?.let { timeBlock ->
            view.setEditorVisibility(ScheduleEditContract.EditorVisibility.FULL, timeBlock, true, false)
        }
    }

    /**
     * Replaces only the mode kind. Ids, the new flag, the start and the duration carry over, so
     * apply still replaces the original stored block.
     */
    override fun onEditorModeSelected(addMode: ScheduleEditContract.AddMode) {
        editTimeBlock?.let { timeBlock ->
            user?.modes?.find { it.id == addMode.id }?.let { userMode ->
                ScheduleEditContract.TimeBlock(
                    userMode.toModeKind(),
                    timeBlock.ids,
                    timeBlock.new,
                    timeBlock.startTime,
                    timeBlock.duration
                ).also { newTimeBlock ->
                    editTimeBlock = newTimeBlock
                    displayTimeBlocks(false)
                    view.setEditorVisibility(ScheduleEditContract.EditorVisibility.FULL, newTimeBlock, false, false)
                    view.setStretchTimeBlock(newTimeBlock)
                }
            }
        }
    }

    override fun onEditTimeBlockGestureStarted(timeBlock: ScheduleEditContract.TimeBlock) {
        // Marking the block as edited before it moves hides its stored copy from later redraws.
        editTimeBlock = timeBlock
    }

    /**
     * Rebuilds the edited block as the span from fromSeconds to toSeconds. A block that is already
     * stored is applied at once when canApplyIfNotNew is set, and its stretch indicators are kept
     * while stretching. A new block stays pending in the editor until Apply.
     */
    override fun onTimeBlockChanged(
        fromSeconds: Int,
        toSeconds: Int,
        canApplyIfNotNew: Boolean,
        showFull: Boolean,
        stretching: Boolean
    ) {
        editTimeBlock?.let { timeBlock ->
            ScheduleEditContract.TimeBlock(
                timeBlock.modeKind,
                timeBlock.ids,
                timeBlock.new,
                fromSeconds,
                toSeconds - fromSeconds
            ).also { newTimeBlock ->
                editTimeBlock = newTimeBlock
                if (canApplyIfNotNew && !timeBlock.new) {
                    apply(!stretching, false)
                } else {
                    displayTimeBlocks(false)
                    view.setEditorVisibility(
                        if (showFull)
                            ScheduleEditContract.EditorVisibility.FULL
                        else
                            ScheduleEditContract.EditorVisibility.FLAT,
                        newTimeBlock,
                        false,
                        true
                    )
                    view.setStretchTimeBlock(newTimeBlock)
                    if (showFull) {
                        view.scrollToTimeBlock(newTimeBlock)
                    }
                }
            }
        }
    }

    /**
     * Sends the full list, then work moves from the io scheduler to the main thread. On the io
     * scheduler it records an analytics event, replaces the user's blocks in Realm with the blocks
     * the server returned, and asks for the child's current rule to be refreshed. On the main
     * thread it re-enables the view, marks the changes saved and navigates back. Failures raise
     * ScheduleChangeError. The empty subscribe handlers keep errors from reaching the default
     * error handler.
     */
    override fun onSaveChangesClicked() {
        mainPresenter?.doHideCustomDialog()
        view.setEnabled(false)
        compositeDisposable.add(
            NetNannyApi.UserApi.updateChildTimeBlocks(childId, timeBlocks.map(UserTimeBlock::toApi))
                .subscribeOn(Schedulers.io())
                .doOnSuccess { response ->
                    DataCollectionController.sendEvent(DataCollectionController.Event.STATE_SCHEDULE)
                    inRealmAsync { realm ->
                        val timeBlocks = response.timeBlocks.map { it.fromApi() }
                        Realm.getDefaultInstance()
                            .where(User::class.java)
                            .equalTo("id", childId)
                            .findFirst()?.let { user ->
                                user.timeBlocks = RealmList<UserTimeBlock>().apply {
                                    addAll(realm.copyToRealmOrUpdate(timeBlocks))
                                }
                            }
                    }

                    ChildrenController.getForChildren(listOf(childId), listOf(Include.CURRENT_RULE))
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { view.setEnabled(true) }
                .doOnSuccess {
                    // Set before navigating back, so onBackPressed here takes the direct doBack
                    // branch.
                    changesSaved = true
                    mainPresenter?.onBackPressed()
                }
                .doOnError { GlobalStates.addEvent(ScheduleChangeError()) }
                .subscribe({ }, { })
        )
    }

    override fun onDiscardChangesClicked() {
        mainPresenter?.doHideCustomDialog()
        mainPresenter?.doBack()
    }

    /**
     * Rebuilds the current day around the edited block and leaves other days untouched. Blocks
     * that only touch the edited range are kept. Blocks lying fully inside it are dropped. Only
     * the first block of each overlap kind is cut. For example, with the edited block at
     * 10:00–11:00, a block at 9:00–10:30 becomes 9:00–10:00 and a block at 10:45–12:00 becomes
     * 11:00–12:00. A block at 8:00–13:00 splits into 8:00–10:00 and 11:00–13:00.
     */
    private fun apply(clearStretchIndicators: Boolean, afterApplyPressed: Boolean) {
        editTimeBlock?.let { timeBlock ->
            val currentDay = timeBlocks.filter { tb -> tb.isActiveOnDay(dayOfWeek) }

            // The blocks being edited are left out, so their old span does not cut the new one.
            val otherTimeBlocks = currentDay.filter { tb ->
                val id = tb.id?.toLong() ?: 0L
                id !in timeBlock.ids
            }

            val unaffectedTimeBlocks = otherTimeBlocks.filter { tb ->
                tb.endTime <= timeBlock.startTime || tb.startTime >= getEndTime(timeBlock)
            }

            // Trim blocks that partially overlap the edited one and split a block that fully contains it
            val innerCut = otherTimeBlocks.firstOrNull { tb ->
                tb.startTime < timeBlock.startTime && tb.endTime > timeBlock.startTime && tb.endTime <= getEndTime(
                    timeBlock
                )
            }?.let { tb -> tb.clone(tb.startTime, timeBlock.startTime) }

            val outerCut = otherTimeBlocks.firstOrNull { tb ->
                tb.startTime < getEndTime(timeBlock) && tb.startTime >= timeBlock.startTime && tb.endTime > getEndTime(
                    timeBlock
                )
            }?.let { tb -> tb.clone(getEndTime(timeBlock), tb.endTime) }

            val overlap = otherTimeBlocks.firstOrNull { tb ->
                tb.endTime > getEndTime(timeBlock) && tb.startTime < timeBlock.startTime
            }

            val overlapLeft = overlap?.clone(overlap.startTime, timeBlock.startTime)

            // The right half takes a fresh id from the counter, so it is told apart from the left
            // half.
            val overlapRight = overlap?.clone(getEndTime(timeBlock), overlap.endTime)?.apply {
                id = (++nextTimeBlockId).toString()
            }

            // Days other than dayOfWeek pass through unchanged. The current day is re-merged so
            // that touching blocks of one mode become a single block.
            timeBlocks =
                timeBlocks.filter { tb -> !tb.isActiveOnDay(dayOfWeek) } + mergeTimeBlocks(
                    unaffectedTimeBlocks
                    + listOfNotNull(innerCut, outerCut, overlapLeft, overlapRight)
                    + timeBlock.toUserTimeBlock()
                )

            resetView(clearStretchIndicators)
        }
    }

    /**
     * Hides the editor only when the indicators are cleared. The pending edit is dropped in either
     * case, and the stretch indicator is updated after a short delay that follows the redraw.
     */
    private fun resetView(clearIndicators: Boolean) {
        if (editTimeBlock != null && clearIndicators) {
            editTimeBlock = null
            view.setEditorVisibility(ScheduleEditContract.EditorVisibility.HIDDEN, null, false, false)
        }

        editTimeBlock = null

        view.hideCopyDialog()
        displayTimeBlocks(false)

        delay(10) {
            view.setStretchTimeBlock(if (clearIndicators) null else editTimeBlock)
        }
    }

    private fun displayTimeBlocks(scroll: Boolean) {
        // Shows blocks whose mode exists and which are non-default, on the current day and
        // starting before midnight. A block running past midnight is clipped: a start of 82800
        // with 7200 s is drawn as 3600 s.
        val displayable = timeBlocks.asSequence()
            .map { Pair(it, modes[it.modeId]) }
            .filter { it.second != null }
            .filter { it.first.run { !isDefault } && it.second!!.run { !isDefault } }
            .filter { it.first.isActiveOnDay(dayOfWeek) && it.first.startTime < SECONDS_IN_DAY }
            .map { (entity, mode) ->
                ScheduleEditContract.TimeBlock(
                    mode!!.toModeKind(),
                    setOf(entity.id?.toLong() ?: 0L),
                    false,
                    entity.startTime,
                    minOf(SECONDS_IN_DAY - entity.startTime, entity.durationInSeconds)
                )
            }
            .sortedBy(ScheduleEditContract.TimeBlock::startTime)
            .filter { it.ids != editTimeBlock?.ids }
            .toList()

        // First free gap of the day, rounded to 15 minutes, offered as the range for a new block
        val spaces = displayable
            .map { Pair(it.startTime, it.duration) }
            .plus(Pair(SECONDS_IN_DAY, 0))
            .fold(Pair(Pair(0, 0), null as? Pair<Int, Int>?)) { (current, last), next ->
                val currentEndTime = current.first + current.second
                if (last != null) {
                    Pair(next, last)
                } else if (next.first > (currentEndTime + 15)) {
                    val startTime = ((currentEndTime / 60 + 15 - 1) / 15 * 15) * 60
                    val duration = ((next.first - startTime) / 60 + 15 - 1) / 15 * 15
                    val durationSeconds = (duration * 60)
                        .coerceAtMost(3600)
                        .coerceAtLeast(900)
                    // Moves the range back when it would run past midnight.
                    val finalStartTime = if (startTime + durationSeconds > SECONDS_IN_DAY) {
                        SECONDS_IN_DAY - durationSeconds
                    } else {
                        startTime
                    }
                    Pair(next, Pair(finalStartTime, durationSeconds))
                } else {
                    Pair(next, null)
                }
            }

        lastFreeRange = spaces.second

        view.displayTimeBlocks(
            dayOfWeek,
            displayable,
            user?.modes?.firstOrNull(UserMode::isDefault)?.toModeKind() ?: ModeKind.STANDARD,
            scroll
        )
    }

    /**
     * Offers every non-default, applicable mode, sorted by kind name. It assumes that every
     * offered mode has an id.
     */
    private fun updateModes() {
        user?.modes?.let { userModes ->
            view.displayAddModes(
                userModes
                    .filter { mode -> !mode.isDefault && mode.toModeKind().isApplicable }
                    .sortedBy { mode -> mode.toModeKind().name }
                    .map { mode -> ScheduleEditContract.AddMode(mode.id!!, mode.toModeKind()) }
                    .toList())
        }
    }

    private fun updateNow() {
        // Seconds since local midnight. For example, 10:30:15 gives 37815.
        val now = Calendar.getInstance().let { instance ->
            instance[Calendar.SECOND] + instance[Calendar.MINUTE] * 60 + instance[Calendar.HOUR_OF_DAY] * 60 * 60
        }
        view.displayTimeLine(now.toLong())
    }

    /**
     * The checks run in order: saved changes leave, a pending edit is only cancelled, and unsaved
     * changes show the dialog. Otherwise the screen goes back. The press is always reported as
     * handled.
     */
    override fun onBackPressed(): Boolean {
        when {
            changesSaved -> mainPresenter?.doBack()
            editTimeBlock != null -> onEditorCancelClicked()
            initialTimeBlocks.toSet() != timeBlocks.toSet() -> view.displaySaveDialog()
            else -> mainPresenter?.doBack()
        }
        return true
    }

    override fun onStart() {
        super.onStart()

        Realm.getDefaultInstance().where(User::class.java)
            .equalTo("id", childId)
            .findFirst()
            ?.let { user ->
                this.user = user
                this.modes = user.modes?.map(UserMode::id)?.zip(user.modes ?: emptyList())?.toMap() ?: emptyMap()
                this.updateModes()
                // Keeps only blocks whose mode is known and applicable and whose duration is
                // positive.
                this.timeBlocks = user.timeBlocks?.filter { entity -> modes[entity.modeId]?.toModeKind()?.isApplicable == true }
                    ?.filter { entity -> entity.durationInSeconds > 0 } ?: emptyList()
                // Highest numeric id among the loaded blocks, or 0 when there are none.
                // denormalize then counts up from it.
                this.nextTimeBlockId = this.timeBlocks.map { block -> block to (block.id?.toLong() ?: 0L) }
                    .maxByOrNull { it.second }?.first?.id?.toLong() ?: 0L
                this.timeBlocks = denormalize(this.timeBlocks)
                // Taken after denormalize, so it compares with timeBlocks in the same split form.
                this.initialTimeBlocks = this.timeBlocks.toList()
                this.displayTimeBlocks(false)
            }

        compositeDisposable.add(
            Observable.interval(30, TimeUnit.SECONDS)
                .startWith(0L)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ updateNow() })
        )

        DataCollectionController.sendEvent(DataCollectionController.Event.SCREEN_SCHEDULE_RULES_DAY)
    }

    private fun getEndTime(timeBlock: ScheduleEditContract.TimeBlock) = timeBlock.startTime + timeBlock.duration

    // Joins adjacent blocks of the same mode until no such pair is left
    private fun mergeTimeBlocks(timeBlocks: List<UserTimeBlock>): List<UserTimeBlock> {
        // After each merge the list has changed, so the scan restarts from the beginning. Each
        // merge removes one entry, so the loop ends. For example, 9:00–10:00 and 10:00–11:00 in
        // the same mode become one block at 9:00–11:00 with a fresh id.
        var current = timeBlocks.sortedBy(UserTimeBlock::startTime).toMutableList()
        loop@ while (true) {
            for ((index, timeBlock) in current.withIndex()) {
                val next = if (index < current.size - 1) current[index + 1] else null
                if (next != null && timeBlock.endTime == next.startTime && timeBlock.modeId == next.modeId) {
                    // Inserting the merged block at the first block's index before removing the
                    // pair keeps the list sorted by start.
                    current.add(
                        current.indexOf(timeBlock),
                        timeBlock.clone(timeBlock.startTime, next.endTime).apply {
                            id = (++nextTimeBlockId).toString()
                        })
                    current.remove(timeBlock)
                    current.remove(next)
                    continue@loop
                }
            }
            return current.toList()
        }
    }

    /**
     * Turns each block into one copy per active day, each with a fresh id. A block active on days
     * 1 and 3 becomes two blocks, with days "0100000" and "0001000". Blocks active on no day are
     * dropped.
     */
    private fun denormalize(timeBlocks: List<UserTimeBlock>): List<UserTimeBlock> {
        return timeBlocks.fold(listOf()) { acc, timeBlock ->
            acc + (0..6).filter { index ->
                timeBlock.isActiveOnDay(index)
            }.map { index ->
                timeBlock.clone(toDays(index)).apply {
                    id = (++nextTimeBlockId).toString()
                }
            }
        }
    }

    /**
     * Gives the pending block a fresh id and makes it non-repeating on the current day only. Its
     * mode is the first mode of matching kind, or a null modeId if no mode matches.
     */
    private fun ScheduleEditContract.TimeBlock.toUserTimeBlock(): UserTimeBlock {
        return UserTimeBlock().apply {
            id = (++nextTimeBlockId).toString()
            modeId = modes.values.firstOrNull { entry -> modeKind == entry.toModeKind() }?.id
            isRepeating = false
            startTime = this@toUserTimeBlock.startTime
            durationInSeconds = this@toUserTimeBlock.duration
            days = this@ScheduleEditPresenter.toDays(dayOfWeek)
        }
    }

    /**
     * Seven-character mask with "1" at the given index. For example, toDays(2) gives "0010000".
     */
    private fun toDays(day: Int) = (0..6).joinToString("") { index -> if (index == day) "1" else "0" }

    companion object {
        /**
         * 86400. Blocks are clipped to this end of the day, and it is the sentinel that closes the
         * last gap.
         */
        private const val SECONDS_IN_DAY = 60 * 60 * 24
    }
}
