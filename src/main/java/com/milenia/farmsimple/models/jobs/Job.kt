/*
 * Holds one farm job and keeps it in step with its Firebase Realtime Database node, whose string
 * form is kept in url. A job is built in one of three ways: in full from a snapshot, from a map of
 * field updates, or from a Parcel. Listener callbacks then merge changed or removed children
 * through updateFromSnapshot and removeFromSnapshot. Writes go back through update,
 * updateAssignedUsers, updateJobCategoryLinks and updateLastUpdatedDate. Category, status and
 * priority are stored as Int ordinals, and dates are stored as Double seconds, where 0.0 means
 * unset.
 */
package com.milenia.farmsimple.models.jobs

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.models.assets.ActivityMapItem
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.PaddockMapItemType
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.milenia.farmsimple.utils.GeneralHelper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import java.text.DateFormat
import java.util.Date

/**
 * The empty primary constructor gives every field its default, and each secondary constructor then
 * overwrites those defaults.
 */
class Job () : Parcelable {

    /**
     * Database key of the job. updateAssignedUsers and updateJobCategoryLinks write to the
     * database only when this is non-empty, and addFile uses it to build file references.
     */
    var id       : String                        = ""
    var creatorId: String                        = ""
    var creatorName: String                      = ""
    /**
     * Kept to one entry per ActivityOperator id by appendAssignedUser when it is filled from the
     * database. updateAssignedUsers replaces it wholesale.
     */
    var assignedUsers: ArrayList<ActivityOperator> = ArrayList()
    /**
     * Ordinal of JobCategoryType. categoryType() turns it back into the enum and falls back to
     * None.
     */
    var categoryType: Int                        = JobCategoryType.None.ordinal
    /**
     * One entry per linked item. It is filled from the single categoryId/categoryDescription pair
     * and from the categoryLinks map.
     */
    var categoryLinks: ArrayList<JobCategoryLink> = ArrayList()
    var description: String                      = ""
    var notes    : String                        = ""
    /**
     * Ordinals of JobStatus and JobPriority. Snapshots deliver them as Long and update() expects
     * Int.
     */
    var status   : Int                           = JobStatus.Raised.ordinal
    var priority : Int                           = JobPriority.Normal.ordinal
    var statusUpdatedUserName: String            = ""
    var mapItems : ArrayList<ActivityMapItem>    = ArrayList()
    var files    : ArrayList<ActivityFileStorage> = ArrayList()

    /**
     * String form of the database reference. update() writes to the database only when this is
     * non-empty; the other write methods resolve it without that check.
     */
    var url            : String  = ""
    /**
     * All dates are seconds as Double. For example, 2,500 ms is stored as 2.5, and each formatter
     * multiplies back by 1000. A value of 0.0 prints as "None".
     */
    var dueDate        : Double  = 0.0
    var startedDate    : Double  = 0.0
    var completedDate  : Double  = 0.0
    var lastUpdatedDate: Double  = 0.0
    var statusUpdatedDate: Double = 0.0

    /**
     * Reads fields in exactly the order writeToParcel writes them. Note that dueDate sits right
     * after assignedUsers, so reordering either side corrupts every field that follows.
     */
    constructor(parcel: Parcel) : this() {
        id                 = parcel.readString() ?: ""
        creatorId          = parcel.readString() ?: ""
        creatorName        = parcel.readString() ?: ""
        // readArrayList needs the element class's loader to rebuild the Parcelable items. The cast
        // is unchecked.
        assignedUsers      = parcel.readArrayList(ActivityOperator::class.java.classLoader)
                                    as ArrayList<ActivityOperator>
        dueDate            = parcel.readDouble()
        categoryType       = parcel.readInt()
        categoryLinks      = parcel.readArrayList(JobCategoryLink::class.java.classLoader)
                                                    as ArrayList<JobCategoryLink>
        description        = parcel.readString() ?: ""
        notes              = parcel.readString() ?: ""
        status             = parcel.readInt()
        priority           = parcel.readInt()
        startedDate        = parcel.readDouble()
        completedDate      = parcel.readDouble()
        lastUpdatedDate    = parcel.readDouble()
        statusUpdatedDate  = parcel.readDouble()
        statusUpdatedUserName = parcel.readString() ?: ""
        mapItems = parcel.readArrayList(ActivityMapItem::class.java.classLoader)
                                        as ArrayList<ActivityMapItem>
        files = parcel.readArrayList(ActivityFileStorage::class.java.classLoader)
                                        as ArrayList<ActivityFileStorage>
        url = parcel.readString() ?: ""
    }

    /**
     * Full load: every field comes from the snapshot or falls back to its default. If the value is
     * not a map, only id and url are set.
     */
    constructor(id: String, snapshot: DataSnapshot) : this() {
        this.id = id
        url = snapshot.ref.toString()

        val data = snapshot.value
        if (data is HashMap<*, *>) {
            // Creator Information
            val userId = data["creatorId"]
            // Falls back to the ownerId key and then to "". For example, {ownerId: "u1"} gives
            // creatorId "u1" when creatorId is absent. creatorName below follows the same pattern
            // with ownerName.
            creatorId = when (userId) {
                is String -> userId
                else -> {
                    val ownerId = data["ownerId"]
                    when (ownerId) {
                        is String -> ownerId
                        else -> ""
                    }
                }
            }
            val userName = data["creatorName"]
            creatorName = when (userName) {
                is String -> userName
                else -> {
                    val ownerName = data["ownerName"]
                    when (ownerName) {
                        is String -> ownerName
                        else -> ""
                    }
                }
            }

            // Due Date
            val dueDateRaw = data["dueDate"]
            // Here the raw value goes to getDateValue whatever its type, whereas
            // updateFromSnapshot and update first require Double or Long.
            dueDate = GeneralHelper.getDateValue(dueDateRaw)

            // Category Type, Description, Notes, Status, Priority and lastUpdated/completed dates
            val category = data["category"]
            // Whole numbers arrive from the snapshot as Long and are narrowed to an Int ordinal.
            // Any other type gives the None ordinal.
            categoryType = when (category) {
                is Long -> category.toInt()
                else -> JobCategoryType.None.ordinal
            }

            val contentDescription = data["description"]
            description = when (contentDescription) {
                is String -> contentDescription
                else -> ""
            }

            val contentNotes = data["notes"]
            notes = when (contentNotes) {
                is String -> contentNotes
                else -> ""
            }

            val contentStatus = data["status"]
            status = when (contentStatus) {
                is Long -> contentStatus.toInt()
                else -> JobStatus.Raised.ordinal
            }

            val contentPriority = data["priority"]
            priority = when (contentPriority) {
                is Long -> contentPriority.toInt()
                else -> JobPriority.Normal.ordinal
            }

            startedDate = GeneralHelper.getDateValue(data["startedDate"])
            completedDate = GeneralHelper.getDateValue(data["completedDate"])
            lastUpdatedDate = GeneralHelper.getDateValue(data["lastUpdatedDate"])
            statusUpdatedDate = GeneralHelper.getDateValue(data["statusUpdatedDate"])
            val statusUserName = data["statusUpdatedUserName"]
            statusUpdatedUserName = when (statusUserName) {
                is String -> statusUserName
                else -> ""
            }

            // Assigned Users
            assignedUsers.clear()
            // After the list is cleared, the single assignedId/assignedName pair goes in first.
            // Entries from the users map are then merged by id, so an id present in both keeps the
            // name from users.
            val userIdValue = data["assignedId"]
            val userNameValue = data["assignedName"]
            if (userIdValue is String && userNameValue is String
                    && userIdValue.isNotEmpty() && userNameValue.isNotEmpty()) {
                appendAssignedUser(ActivityOperator(userIdValue, userNameValue))
            }

            // Additional Assigned Users
            val additionalUsers = data["users"]
            // In the users map the key is the user id and the value is the name. Entries with a
            // non-String or empty id or name are skipped.
            if (additionalUsers is HashMap<*, *>) {
                for ((eachUserId, eachUserName) in additionalUsers) {
                    if (eachUserId is String && eachUserName is String
                            && eachUserId.isNotEmpty() && eachUserName.isNotEmpty()) {
                        appendAssignedUser(ActivityOperator(eachUserId, eachUserName))
                    }
                }
            }

            // Category Links
            categoryLinks.clear()
            // Both sources are added with plain add, without the by-id replacement that update()
            // uses. So this list is not deduplicated here.
            val linkedId = data["categoryId"]
            val linkedDescription = data["categoryDescription"]
            if (linkedId is String && linkedDescription is String
                    && linkedId.isNotEmpty() && linkedDescription.isNotEmpty()) {
                categoryLinks.add(JobCategoryLink(linkedId, linkedDescription))
            }

            // Additional Category Links
            val additionalLinks = data["categoryLinks"]
            if (additionalLinks is HashMap<*, *>) {
                for ((linkId, linkDescription) in additionalLinks) {
                    if (linkId is String && linkDescription is String
                            && linkId.isNotEmpty() && linkDescription.isNotEmpty()) {
                        categoryLinks.add(JobCategoryLink(linkId, linkDescription))
                    }
                }
            }

            // Map Items
            val items = data["mapItems"]
            // The list is only rebuilt when mapItems holds a map. Otherwise it keeps what it had,
            // which is empty for a new object.
            if (items is HashMap<*, *>) {
                mapItems.clear()
                for ((id, itemData) in items) {
                    if (id is String && itemData is HashMap<*, *>) {
                        addMapItem(id.toString(), itemData as HashMap<String, Any>)
                    }
                }
            }

            // Files
            val files = data["files"]
            if (files is HashMap<*, *>) {
                // this@Job is needed because the local val files shadows the property.
                this@Job.files.clear()
                for ((id, fileData) in files) {
                    if (id is String && fileData is HashMap<*, *>) {
                        addFile(id.toString(), fileData as HashMap<String, Any>)
                    }
                }
                // Sorting by fileName gives an order that does not depend on HashMap iteration.
                if (this@Job.files.size > 1) {
                    this@Job.files.sortBy { it.fileName }
                }
            }
        }
    }

    /**
     * update() runs while url is still "", so it only applies fields locally and writes nothing.
     * url is assigned afterwards, and id is set first so that addFile can use it.
     */
    constructor(id: String, inUrl: String, updates: HashMap<String, Any>): this() {
        this.id = id
        update(updates)
        this.url = inUrl
    }

    /**
     * Partial merge: a field changes only when its key is present with the expected type. A map
     * snapshot is read as a job-shaped map. A scalar snapshot is matched to a field by its own
     * key.
     */
    fun updateFromSnapshot(snapshot: DataSnapshot) {
        val data = snapshot.value
        if (data is HashMap<*, *>) {
            // Creator Information
            val dataId = data["creatorId"]
            if (dataId is String) { creatorId = dataId }
            val dataName = data["creatorName"]
            if (dataName is String) { creatorName = dataName }

            // Due Date
            val dueDateRaw = data["dueDate"]
            // Only Double or Long dates are accepted, so a missing or mistyped date keeps its
            // current value.
            if (dueDateRaw is Double || dueDateRaw is Long) {
                dueDate = GeneralHelper.getDateValue(dueDateRaw)
            }

            // Category Type, Description, Notes, Status, Priority and lastUpdated/completed dates
            val category = data["category"]
            if (category is Long) { categoryType = category.toInt() }

            val contentDescription = data["description"]
            if (contentDescription is String) { description = contentDescription }

            val contentNotes = data["notes"]
            if (contentNotes is String) { notes = contentNotes }

            val contentStatus = data["status"]
            if (contentStatus is Long) { status = contentStatus.toInt() }

            val contentPriority = data["priority"]
            if (contentPriority is Long) { priority = contentPriority.toInt() }

            val started = data["startedDate"]
            if (started is Double || started is Long) {
                startedDate = GeneralHelper.getDateValue(started)
            }
            val completed = data["completedDate"]
            if (completed is Double || completed is Long) {
                completedDate = GeneralHelper.getDateValue(completed)
            }
            val updated = data["lastUpdatedDate"]
            if (updated is Double || updated is Long) {
                lastUpdatedDate = GeneralHelper.getDateValue(updated)
            }
            val lastUpdated = data["statusUpdatedDate"]
            if (lastUpdated is Double || lastUpdated is Long) {
                statusUpdatedDate = GeneralHelper.getDateValue(lastUpdated)
            }
            val lastUpdatedName = data["statusUpdatedUserName"]
            if (lastUpdatedName is String) { statusUpdatedUserName = lastUpdatedName }

            // Map Items
            if (snapshot.key == "mapItems") {
                mapItems.clear()
                for ((id, itemData) in data) {
                    if (id is String && itemData is HashMap<*, *>) {
                        addMapItem(id.toString(), itemData as HashMap<String, Any>)
                    }
                }
            }

            // Files
            if (snapshot.key == "files") {
                // Same rebuild for the files child, sorted by fileName once more than one file is
                // present.
                files.clear()
                for ((id, fileData) in data) {
                    if (id is String && fileData is HashMap<*, *>) {
                        addFile(id.toString(), fileData as HashMap<String, Any>)
                    }
                }
                if (files.size > 1) {
                    files.sortBy { it.fileName }
                }
            }
        } else {
            // Scalar child: the key names the field and the value's type must match, otherwise
            // nothing changes. For example, key "status" with 2L sets status to 2; key "status"
            // with "2" is ignored.
            val value = snapshot.value
            when {
                snapshot.key == "creatorId" && value is String -> { creatorId = value }
                snapshot.key == "creatorName" && value is String -> { creatorName = value }
                snapshot.key == "dueDate" && (value is Double || value is Long)
                                             -> { dueDate = GeneralHelper.getDateValue(value) }
                snapshot.key == "category" && value is Long -> { categoryType = value.toInt() }
                snapshot.key == "description" && value is String -> { description = value }
                snapshot.key == "notes" && value is String -> { notes = value }
                snapshot.key == "status" && value is Long -> { status = value.toInt() }
                snapshot.key == "priority" && value is Long -> { priority = value.toInt() }
                snapshot.key == "startedDate" && (value is Double || value is Long)
                                             -> { startedDate = GeneralHelper.getDateValue(value) }
                snapshot.key == "completedDate" && (value is Double || value is Long)
                                             -> { completedDate = GeneralHelper.getDateValue(value) }
                snapshot.key == "lastUpdatedDate" && (value is Double || value is Long)
                                             -> { lastUpdatedDate = GeneralHelper.getDateValue(value) }
                snapshot.key == "statusUpdatedDate" && (value is Double || value is Long)
                                             -> { statusUpdatedDate = GeneralHelper.getDateValue(value) }
                snapshot.key == "statusUpdatedUserName" && value is String
                                             -> { statusUpdatedUserName = value }
            }
        }
    }

    /**
     * Handles removal of entries under the mapItems or files child by matching each removed key
     * against item ids. Snapshots with any other key are ignored.
     */
    fun removeFromSnapshot(snapshot: DataSnapshot) {
        val data = snapshot.value
        if (data is HashMap<*, *>) {
            when {
                snapshot.key == "mapItems" -> {
                    for ((id, itemData) in data) {
                        if (id is String && itemData is HashMap<*, *>) {
                            for (item in mapItems) {
                                if (item.id == id) {
                                    mapItems.remove(item)
                                    // The break ends the for-each right after the list is changed.
                                    // Continuing the iteration would throw
                                    // ConcurrentModificationException.
                                    break
                                }
                            }
                        }
                    }
                }
                snapshot.key == "files" -> {
                    for ((id, fileData) in data) {
                        if (id is String && fileData is HashMap<*, *>) {
                            for (item in files) {
                                if (item.id == id) {
                                    files.remove(item)
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the map locally and then, when url is set, stamps lastUpdatedDate and sends the same
     * map with updateChildren. The caller's map is changed, because lastUpdatedDate is added to
     * it. An empty map changes no fields but still writes the timestamp.
     */
    fun update(updates: HashMap<String, Any>) {
        if (updates.isNotEmpty()) {
            // Creator Information
            val userId = updates["creatorId"]
            if (userId is String) { creatorId = userId }
            val userName = updates["creatorName"]
            if (userName is String) { creatorName = userName }

            // Due Date
            val dueDateRaw = updates["dueDate"]
            if (dueDateRaw is Double || dueDateRaw is Long) {
                dueDate = GeneralHelper.getDateValue(dueDateRaw)
            }

            // Category Type, Description, Notes, Status, Priority and lastUpdated/completed dates
            val category = updates["category"]
            // Int is expected here, matching locally built maps such as the one in
            // updateJobCategoryLinks. A Long would be ignored.
            if (category is Int) { categoryType = category }

            val contentDescription = updates["description"]
            if (contentDescription is String) { description = contentDescription }

            val contentNotes = updates["notes"]
            if (contentNotes is String) { notes = contentNotes }

            val contentStatus = updates["status"]
            if (contentStatus is Int) { status = contentStatus }

            val contentPriority = updates["priority"]
            if (contentPriority is Int) { priority = contentPriority }

            val started = updates["startedDate"]
            if (started is Double || started is Long) {
                startedDate = GeneralHelper.getDateValue(started)
            }
            val completed = updates["completedDate"]
            if (completed is Double || completed is Long) {
                completedDate = GeneralHelper.getDateValue(completed)
            }
            val updated = updates["lastUpdatedDate"]
            if (updated is Double || updated is Long) {
                lastUpdatedDate = GeneralHelper.getDateValue(updated)
            }
            val lastUpdated = updates["statusUpdatedDate"]
            if (lastUpdated is Double || lastUpdated is Long) {
                statusUpdatedDate = GeneralHelper.getDateValue(lastUpdated)
            }
            val lastUpdatedName = updates["statusUpdatedUserName"]
            if (lastUpdatedName is String) { statusUpdatedUserName = lastUpdatedName }

            // Additional Assigned Users
            val additionalUsers = updates["users"]
            // Users are merged by id, not replaced. The assignedId/assignedName pair is not read
            // here.
            if (additionalUsers is HashMap<*, *>) {
                for((eachUserId, eachUserName) in additionalUsers) {
                    if (eachUserId is String && eachUserName is String
                            && eachUserId.isNotEmpty() && eachUserName.isNotEmpty()) {
                        appendAssignedUser(ActivityOperator(eachUserId, eachUserName))
                    }
                }
            }

            // Additional Category Links
            val additionalLinks = updates["categoryLinks"]
            if (additionalLinks is HashMap<*, *>) {
                for ((linkId, linkDescription) in additionalLinks) {
                    if (linkId is String && linkDescription is String
                            && linkId.isNotEmpty() && linkDescription.isNotEmpty()) {
                        appendJobCategoryLink(JobCategoryLink(linkId, linkDescription))
                    }
                }
            }

            // Map Items
            val items = updates["mapItems"]
            // Map items and files are upserted by id without clearing, so entries absent from
            // updates stay.
            if (items is HashMap<*, *>) {
                for ((id, itemData) in items) {
                    if (id is String && itemData is HashMap<*, *>) {
                        addMapItem(id.toString(), itemData as HashMap<String, Any>)
                    }
                }
            }

            // Files
            val files = updates["files"]
            if (files is HashMap<*, *>) {
                for ((id, fileData) in files) {
                    if (id is String && fileData is HashMap<*, *>) {
                        addFile(id.toString(), fileData as HashMap<String, Any>)
                    }
                }
            }
        }

        if (url.isNotEmpty()) {
            // Milliseconds are divided by 1000 into seconds. For example, 2,500 ms becomes 2.5.
            lastUpdatedDate = Date().time.toDouble() / 1000
            updates["lastUpdatedDate"] = lastUpdatedDate
            val reference = FirebaseDatabase.getInstance().getReferenceFromUrl(url)
            // Each key of updates becomes a child path of the job node, and the values are written
            // as given.
            reference.updateChildren(updates)
        }
    }

    /**
     * Replaces the whole local list and the users child. An empty list removes the child. It
     * neither calls update() nor touches assignedId/assignedName or lastUpdatedDate. With an empty
     * id only the local list changes.
     */
    fun updateAssignedUsers(users: ArrayList<FsUser>) {
        if (id.isNotEmpty()) {
            val reference = FirebaseDatabase.getInstance().getReferenceFromUrl(url)
            val assignedUserData: HashMap<String, Any> = HashMap()
            assignedUsers.clear()
            if (users.size > 0) {
                for (user in users) {
                    assignedUserData[user.id] = user.name()
                    assignedUsers.add(ActivityOperator(user.id, user.name()))
                }
                reference.child("users").setValue(assignedUserData)
            } else {
                reference.child("users").removeValue()
            }
        } else {
            assignedUsers.clear()
            if (users.size > 0) {
                for (user in users) { assignedUsers.add(ActivityOperator(user.id, user.name())) }
            }
        }
    }

    /**
     * Replace-or-append by id: an existing entry keeps its position and takes the new name.
     */
    private fun appendAssignedUser(user: ActivityOperator) {
        var insideId = -1
        for ((idx, token) in assignedUsers.withIndex()) {
            if (token.id == user.id) { insideId = idx; break }
        }
        if (insideId > -1) {
            assignedUsers[insideId] = user
        } else {
            assignedUsers.add(user)
        }
    }

    /**
     * Linear scan of assignedUsers by id.
     */
    fun userIsAssigned(id: String): Boolean {
        var insideId = -1
        for ((idx, token) in assignedUsers.withIndex()) {
            if (token.id == id) { insideId = idx; break }
        }
        return insideId > -1
    }

    fun getAssignedUserNames(): String {
        // Names are sorted and then joined with the default ", " separator. For example, ["Sam",
        // "Ali"] becomes "Ali, Sam".
        return assignedUsers.map { it.name }.sorted().joinToString()
    }

    /**
     * Rewrites the categoryLinks child, or removes it when links is empty. It then calls update()
     * with the category ordinal as Int and blank categoryId, categoryDescription and farmId, which
     * also stamps lastUpdatedDate. With an empty id only the local list changes.
     */
    fun updateJobCategoryLinks(selectedCategory: JobCategoryType, links: ArrayList<JobCategoryLink>) {
        if (id.isNotEmpty()) {
            val reference = FirebaseDatabase.getInstance().getReferenceFromUrl(url)
            val linkData: HashMap<String, Any> = HashMap()
            categoryLinks.clear()
            if (links.isNotEmpty()) {
                for (link in links) {
                    linkData[link.id] = link.description
                    categoryLinks.add(link)
                }
                reference.child("categoryLinks").setValue(linkData)
            } else {
                reference.child("categoryLinks").removeValue()
            }
            update(hashMapOf(
                "category" to selectedCategory.ordinal,
                "categoryId" to "",
                "categoryDescription" to "",
                "farmId" to ""
            ))
        } else {
            categoryLinks.clear()
            if (links.isNotEmpty()) {
                for (link in links) { categoryLinks.add(link) }
            }
        }
    }

    /**
     * Same replace-or-append by id as appendAssignedUser, used when update() merges links.
     */
    private fun appendJobCategoryLink(link: JobCategoryLink) {
        var insideId = -1
        for ((idx, token) in categoryLinks.withIndex()) {
            if (token.id == link.id) { insideId = idx; break }
        }
        if (insideId > -1) {
            categoryLinks[insideId] = link
        } else {
            categoryLinks.add(link)
        }
    }

    fun categoryType(): JobCategoryType {
        // The lookup may yield null for an unknown ordinal, in which case None is returned.
        return JobCategoryType.valueOf(categoryType) ?: JobCategoryType.None
    }

    /**
     * Sorted descriptions joined with ", ". An empty list gives "None".
     */
    fun categoryDescriptionShort(): String {
        if (categoryLinks.isNotEmpty()) {
            return categoryLinks.map { it.description }.sorted().joinToString()
        }
        return "None"
    }

    fun status(): JobStatus {
        return JobStatus.valueOf(status) ?: JobStatus.Raised
    }

    fun priority(): JobPriority {
        return JobPriority.valueOf(priority) ?: JobPriority.Normal
    }

    /**
     * Replace-or-append by id. The map is cast to Any? values because the ActivityMapItem
     * constructor takes that type.
     */
    private fun addMapItem(id: String, data: HashMap<String, Any>) {
        var insideId = -1
        for ((idx, token) in mapItems.withIndex()) {
            if (token.id == id) { insideId = idx; break }
        }
        if (insideId > -1) {
            mapItems[insideId] = ActivityMapItem(id, data as HashMap<String, Any?>)
        } else {
            mapItems.add(ActivityMapItem(id, data as HashMap<String, Any?>))
        }
    }

    /**
     * True when there are markers, or when paddock-type links exist even without markers.
     */
    fun mappingAvailable(): Boolean {
        return when {
            mapItems.isNotEmpty() -> true
            categoryLinks.isNotEmpty() && categoryType() == JobCategoryType.Paddock -> true
            else -> false
        }
    }

    /**
     * Only a count of exactly 1 is singular, so 0 gives "0 Markers".
     */
    fun mapMarkerTitle(): String {
        return when (mapItems.size) {
            1 -> "1 Marker"
            else -> "${mapItems.size} Markers"
        }
    }

    /**
     * Counts items per type through merge. For example, two of one type and one of another give "2
     * As, 1 B", with type order following HashMap iteration. Plurals simply append "s".
     */
    fun mapMarkerTypes(): String {
        if (mapItems.isEmpty()) { return "No Map Markers" }
        val options = hashMapOf<PaddockMapItemType, Int>()
        for (item in mapItems) {
            options.merge(item.type, 1) { oldV, _ -> oldV + 1 }
        }
        val markers = ArrayList<String>()
        for ((mark, count) in options) {
            if (count == 1) {
                markers.add("1 ${mark.string()}")
            } else {
                markers.add("$count ${mark.string()}s")
            }
        }
        return markers.joinToString()
    }

    /**
     * The file reference is built from this.id, so id must be set before any file is added. Every
     * constructor does this.
     */
    private fun addFile(id: String, data: HashMap<String, Any>) {
        val newFile = ActivityFileStorage(id, data)
        newFile.setFileReference(FirebaseStorageOrigin.Jobs, this.id)
        var insideId = -1
        for ((idx, token) in files.withIndex()) {
            if (token.id == id) { insideId = idx; break }
        }
        if (insideId > -1) {
            files[insideId] = newFile
        } else {
            files.add(newFile)
        }
    }

    /**
     * Writes only lastUpdatedDate, in seconds, to the node resolved from url.
     */
    fun updateLastUpdatedDate() {
        lastUpdatedDate = Date().time.toDouble() / 1000
        val data = HashMap<String, Any>()
        data["lastUpdatedDate"] = lastUpdatedDate
        FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(data)
    }

    /**
     * The timestamp is multiplied by 1000 before toLong, so fractional seconds survive as
     * milliseconds.
     */
    fun lastUpdatedString(): String {
        return if (lastUpdatedDate == 0.0) { "None" }
        else {
            val dateFormat = DateFormat.getDateInstance(DateFormat.LONG)
            val date = Date((lastUpdatedDate * 1000).toLong())
            dateFormat.format(date)
        }
    }

    /**
     * Medium date format. dueDateStringLong below relies on the "None" text it returns when unset.
     */
    fun dueDateString(): String {
        return if (dueDate == 0.0) { "None" }
        else {
            val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
            val date = Date((dueDate * 1000).toLong())
            dateFormat.format(date)
        }
    }

    /**
     * Turns the "None" placeholder into "No due date". Any formatted date passes through
     * unchanged.
     */
    fun dueDateStringLong(): String {
        val value = dueDateString()
        return when (value.lowercase() == "none") {
            true -> "No due date"
            false -> value
        }
    }

    fun startedDateString(): String {
        return if (startedDate == 0.0) { "None" }
        else {
            val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
            // Here toLong comes before multiplying by 1000, so fractional seconds are dropped. For
            // example, 2.5 becomes 2000 ms, whereas dueDateString would give 2500 ms.
            val date = Date(startedDate.toLong() * 1000)
            dateFormat.format(date)
        }
    }

    fun startedTimeString(): String {
        return if (startedDate == 0.0) { "None" }
        else {
            // Short time-of-day form of startedDate. The completed formatters below follow the
            // same pattern.
            val dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            val date = Date(startedDate.toLong() * 1000)
            dateFormat.format(date)
        }
    }

    fun completedDateString(): String {
        return if (completedDate == 0.0) { "None" }
        else {
            val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
            val date = Date(completedDate.toLong() * 1000)
            dateFormat.format(date)
        }
    }

    fun completedTimeString(): String {
        return if (completedDate == 0.0) { "None" }
        else {
            val dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            val date = Date(completedDate.toLong() * 1000)
            dateFormat.format(date)
        }
    }

    override fun describeContents(): Int { return 0 }

    /**
     * Write order must mirror the Parcel constructor field by field, including dueDate's place
     * after assignedUsers.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(creatorId)
        parcel.writeString(creatorName)
        parcel.writeList(assignedUsers)
        parcel.writeDouble(dueDate)
        parcel.writeInt(categoryType)
        parcel.writeList(categoryLinks)
        parcel.writeString(description)
        parcel.writeString(notes)
        parcel.writeInt(status)
        parcel.writeInt(priority)
        parcel.writeDouble(startedDate)
        parcel.writeDouble(completedDate)
        parcel.writeDouble(lastUpdatedDate)
        parcel.writeDouble(statusUpdatedDate)
        parcel.writeString(statusUpdatedUserName)
        parcel.writeList(mapItems)
        parcel.writeList(files)
        parcel.writeString(url)
    }

    /**
     * The companion must be named CREATOR for Parcelable. It rebuilds jobs through the Parcel
     * constructor.
     */
    companion object CREATOR : Parcelable.Creator<Job> {
        override fun createFromParcel(parcel: Parcel): Job {
            return Job(parcel)
        }

        override fun newArray(size: Int): Array<Job?> {
            return arrayOfNulls(size)
        }
    }
}
