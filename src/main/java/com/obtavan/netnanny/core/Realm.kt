/*
 * Wraps Realm database access in Kotlin helpers that look up rows by the "id" field, query whole
 * tables with optional sorting, and insert, replace or delete objects. Writes go through inRealm
 * or inRealmAsync, which open the default Realm instance and run a lambda inside a blocking or a
 * background transaction. Reified type parameters let each helper choose the model class without a
 * Class argument. One routine merges incoming User records field by field into the stored ones,
 * then deletes devices whose "owners" field is empty.
 */
package com.obtavan.netnanny.core

import com.obtavan.netnanny.core.model.ApplicationSetting
import com.obtavan.netnanny.core.model.BlockableApplication
import com.obtavan.netnanny.core.model.CategorySetting
import com.obtavan.netnanny.core.model.SocialMediaSetting
import com.obtavan.netnanny.core.model.User
import com.obtavan.netnanny.core.model.UserDevice
import com.obtavan.netnanny.core.model.UserMode
import com.obtavan.netnanny.core.model.UserTimeBlock
import com.obtavan.netnanny.core.model.WebsiteSetting

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.Sort
import io.realm.kotlin.deleteFromRealm

/**
 * Matches on the model's "id" field in this Realm instance and returns null when no row has that
 * id.
 */
inline fun <reified T : RealmModel> Realm.getForId(id: String): T? = where(T::class.java)
    .equalTo("id", id)
    .findFirst()

/**
 * Realm runs the query in the background, so the returned object may not hold data yet when this
 * returns.
 */
inline fun <reified T : RealmModel> Realm.getForIdAsync(id: String): T? = where(T::class.java)
    .equalTo("id", id)
    .findFirstAsync()

/**
 * Same lookup as getForId, but it opens the default Realm instance itself instead of taking one as
 * receiver.
 */
inline fun <reified T : RealmModel> getForIdFromRealm(id: String): T? = Realm.getDefaultInstance()
    .where(T::class.java)
    .equalTo("id", id)
    .findFirst()

inline fun <reified T : RealmModel> getForIdFromRealmAsync(id: String): T? = Realm.getDefaultInstance()
    .where(T::class.java)
    .equalTo("id", id)
    .findFirstAsync()

/**
 * The delete runs in a background transaction, and the safe call makes an unknown id do nothing.
 */
inline fun <reified T : RealmModel> deleteForIdFromRealmAsync(id: String) {
    ({ realm: Realm ->
        realm.where(T::class.java)
            .equalTo("id", id)
            .findFirst()?.deleteFromRealm()
    }).inRealmAsync()
}

/**
 * Sorting applies only when a field name is given, and a null sortType then means ascending; for
 * example, sortFieldName "x" with no sortType yields Sort.ASCENDING.
 */
inline fun <reified T : RealmModel> getAllFromRealm(
    sortFieldName: String? = null,
    sortType: Sort? = null
): RealmResults<T> = Realm.getDefaultInstance().run {
    val result = where(T::class.java)
    if (sortFieldName != null) {
        // RealmQuery.sort adds the ordering to this same query, so findAll below returns sorted
        // rows even though the return value is not kept.
        result.sort(sortFieldName, sortType ?: Sort.ASCENDING)
    }
    result.findAll()
}

/**
 * Same query as getAllFromRealm, but the results fill in later from a background query.
 */
inline fun <reified T : RealmModel> getAllFromRealmAsync(
    sortFieldName: String? = null,
    sortType: Sort? = null
): RealmResults<T> = Realm.getDefaultInstance().run {
    val result = where(T::class.java)
    if (sortFieldName != null) {
        result.sort(sortFieldName, sortType ?: Sort.ASCENDING)
    }
    result.findAllAsync()
}

/**
 * Adds [item] unless the list already references it, so a setting stored again is not listed twice.
 */
fun <T> RealmList<T>.addIfAbsent(item: T) {
    if (item !in this) add(item)
}

/**
 * Copies the elements, in order, into a new RealmList that no Realm manages.
 */
fun <T> List<T>.toRealmList(): RealmList<T> = RealmList<T>().apply {
    addAll(this@toRealmList)
}

/**
 * insertOrUpdate overwrites a stored row with the same primary key rather than failing on the
 * duplicate.
 */
fun RealmObject.saveAsyncToRealm() = { realm: Realm -> realm.insertOrUpdate(this) }.inRealmAsync()
fun RealmObject.saveToRealm() = { realm: Realm -> realm.insertOrUpdate(this) }.inRealm()

/**
 * A null receiver gives null without opening a Realm; otherwise it returns a copy detached from
 * the database.
 */
fun <T : RealmObject> T?.copyFromRealm(): T? = this?.let { Realm.getDefaultInstance().copyFromRealm(it) }

/**
 * Wrapping the elements in one RealmList lets a single insertOrUpdate call write all of them.
 */
fun <T : RealmObject> List<T>.saveListAsyncInRealm() = { realm: Realm ->
    realm.insertOrUpdate(RealmList<T>().apply { addAll(this@saveListAsyncInRealm) })
}.inRealmAsync()

/**
 * The delete and the insert share one transaction, so the table changes in a single commit.
 */
inline fun <reified T : RealmObject> List<T>.replaceListAsyncInRealm() {
    ({ realm: Realm ->
        realm.where(T::class.java).findAll().deleteAllFromRealm()
        // Rows not in this list stay deleted; rows in it are written back.
        realm.insertOrUpdate(RealmList<T>().apply { addAll(this@replaceListAsyncInRealm) })
    }).inRealmAsync()
}

/**
 * use closes the instance that started the transaction once this call returns, while the lambda
 * runs on Realm's background thread.
 */
fun ((realm: Realm) -> Any?).inRealmAsync() {
    Realm.getDefaultInstance().use {
        it.executeTransactionAsync { realm -> this(realm) }
    }
}

/**
 * Blocks the calling thread until the transaction commits; if the lambda throws, Realm cancels the
 * transaction and rethrows.
 */
fun ((realm: Realm) -> Unit).inRealm() = Realm.getDefaultInstance().use {
    it.executeTransaction { realm -> this(realm) }
}

/**
 * The same Realm is passed both as receiver and as argument, so the block can call Realm methods
 * without qualifying them.
 */
fun inRealm(block: Realm.(Realm) -> Unit) = { realm: Realm -> realm.block(realm) }.inRealm()

fun inRealmAsync(block: Realm.(Realm) -> Unit) = { realm: Realm -> realm.block(realm) }.inRealmAsync()

fun List<User>.saveAsyncInRealm(deleteOthers: Boolean) {
    Realm.getDefaultInstance()
        .executeTransactionAsync {
            val allUsers = it.where(User::class.java).findAll()

            // Stored ids a, b, c with incoming b, d: a and c are deleted, b is merged below and d
            // is inserted.
            if (deleteOthers) {
                val existingIds = allUsers.map { user -> user.id }
                val newIds = this.map{ user -> user.id }
                val idsToRemove = existingIds.filter { userId -> !newIds.contains(userId) }

                it.where(User::class.java).`in`("id", idsToRemove.toTypedArray()).findAll().deleteAllFromRealm()
            }

            this.forEach { user ->
                val dbUser = allUsers.find { u -> u.id == user.id }
                // A new user is copied whole; for a stored user only the fields that are non-null
                // in the incoming copy are replaced, so a null field keeps the stored value.
                if (dbUser == null) {
                    it.copyToRealmOrUpdate(user)
                } else {
                    // Android Blockable Applications
                    user.androidBlockableApplications?.let {bApps -> dbUser.androidBlockableApplications = it.copyToRealmOrUpdate(bApps).toRealmList<BlockableApplication>() }
                    // Application Settings
                    user.applicationSettings?.let { aSettings -> dbUser.applicationSettings = it.copyToRealmOrUpdate(aSettings).toRealmList<ApplicationSetting>() }
                    // Base Info
                    user.baseInfo?.let { info -> dbUser.baseInfo = it.copyToRealmOrUpdate(info) }
                    // Category Settings
                    user.categorySettings?.let { cSettings -> dbUser.categorySettings = it.copyToRealmOrUpdate(cSettings).toRealmList<CategorySetting>() }
                    // Current Rule
                    user.currentRule?.let { rule -> dbUser.currentRule = it.copyToRealmOrUpdate(rule) }
                    // Devices
                    user.devices?.let { devices -> dbUser.devices = it.copyToRealmOrUpdate(devices).toRealmList<UserDevice>() }
                    // iOS Blockable Applications
                    user.iosBlockableApplications?.let {bApps -> dbUser.iosBlockableApplications = it.copyToRealmOrUpdate(bApps).toRealmList<BlockableApplication>() }
                    // Latest Location
                    user.latestLocation?.let { location -> dbUser.latestLocation = it.copyToRealmOrUpdate(location) }
                    // Modes
                    user.modes?.let { modes -> dbUser.modes = it.copyToRealmOrUpdate(modes).toRealmList<UserMode>() }
                    // Settings
                    user.settings?.let { settings -> dbUser.settings = it.copyToRealmOrUpdate(settings) }
                    // Status
                    user.status?.let { status -> dbUser.status = it.copyToRealmOrUpdate(status) }
                    // Social Application Settings
                    user.socialApplicationSettings?.let {sSettings -> dbUser.socialApplicationSettings = it.copyToRealmOrUpdate(sSettings).toRealmList<SocialMediaSetting>() }
                    // Social Service Settings
                    user.socialServicesSettings?.let { sSettings -> dbUser.socialServicesSettings = it.copyToRealmOrUpdate(sSettings).toRealmList<SocialMediaSetting>() }
                    // Time blocks
                    user.timeBlocks?.let { tBlocks -> dbUser.timeBlocks = it.copyToRealmOrUpdate(tBlocks).toRealmList<UserTimeBlock>() }
                    // Time Settings
                    user.timeSettings?.let { tSetting -> dbUser.timeSettings = it.copyToRealmOrUpdate(tSetting) }
                    // Today Time
                    user.todayTime?.let { todayTime -> dbUser.todayTime = it.copyToRealmOrUpdate(todayTime) }
                    // Website Settings
                    user.websiteSettings?.let{ wSettings -> dbUser.websiteSettings = it.copyToRealmOrUpdate(wSettings).toRealmList<WebsiteSetting>() }
                    // updating active until
                    user.status?.isActiveUntil?.let { activeUntil -> dbUser.status?.isActiveUntil = activeUntil }
                }
            }

            // Runs after the merge, deleting every UserDevice whose "owners" field is empty.
            it.where(UserDevice::class.java).isEmpty("owners").findAll().deleteAllFromRealm()
        }
}

/**
 * Every stored row of T is removed before the list is written, so only the list's items remain
 * afterwards.
 */
inline fun <reified T : RealmObject> List<T>.clearAllAndSaveListAsyncToRealm() {
    Realm.getDefaultInstance().use { realm ->
        realm.executeTransactionAsync { transactionRealm ->
            transactionRealm.where(T::class.java).findAll().deleteAllFromRealm()
            this.forEach { transactionRealm.insertOrUpdate(it) }
        }
    }
}

/**
 * Deletes every object of every model class in the default Realm, in a background transaction.
 */
fun clearRealm() = { realm: Realm -> realm.deleteAll() }.inRealmAsync()
