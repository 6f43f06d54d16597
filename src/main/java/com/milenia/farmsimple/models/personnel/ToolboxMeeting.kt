/*
 * Holds one toolbox meeting record and keeps it in step with a Firebase Realtime Database node and
 * with Android parcels. An instance starts empty, or is built from a parcel, from a snapshot whose
 * value is a map, or from an id, URL and update map; all of these begin from the defaults set in
 * init. Once url holds the node's absolute address, the add, remove, reindex, operator and file
 * methods change the local lists and also write to child paths of that node. updateFromSnapshot
 * and removeFromSnapshot fold incoming child changes back into the lists. Dates are stored as
 * seconds since the epoch in doubles and are formatted only when a string is asked for.
 */
package com.milenia.farmsimple.models.personnel

import android.os.Parcel
import android.os.Parcelable
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.jobs.ActivityOperator
import com.milenia.farmsimple.models.jobs.BasicStatus
import com.milenia.farmsimple.utils.ActivityFileStorage
import com.milenia.farmsimple.utils.FirebaseStorageOrigin
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import java.text.DateFormat
import java.util.Date

class ToolboxMeeting() : Parcelable {

    var id: String = ""
    var creatorId: String = ""
    var creatorName: String = ""
    var farmId: String = ""
    var farmName: String = ""
    var description: String = ""
    var notes: String = ""
    /**
     * Absolute database URL of this meeting's node. While it is empty, update, removeIssue,
     * removeAction and the reindexers skip their database writes, and addNewIssue and addNewAction
     * only change the local lists.
     */
    var url: String = ""

    /**
     * Stored as a BasicStatus ordinal so it can go straight into parcels and database maps;
     * status() turns it back into the enum.
     */
    var status: Int = BasicStatus.Raised.ordinal

    var issues: ArrayList<MeetingItem> = ArrayList()
    var actions: ArrayList<MeetingAction> = ArrayList()

    var files: ArrayList<ActivityFileStorage> = ArrayList()
    var operators: ArrayList<ActivityOperator> = ArrayList()

    /**
     * 0 makes buildIdentifier return an empty string.
     */
    var number: Int = 0

    /**
     * Seconds since the epoch, as the formatters below multiply by 1000 to get milliseconds; 0.0
     * means unset and formats as None.
     */
    var createdDate: Double = 0.0
    var meetingDate: Double = 0.0

    var startedDate: Double = 0.0
    var completedDate: Double = 0.0

    /**
     * Every secondary constructor delegates to this(), so each instance starts from these values
     * before the parcel, snapshot or update map is applied.
     */
    init {
        id = ""
        creatorId = ""
        creatorName = ""
        farmId = ""
        farmName = ""
        description = ""
        notes = ""

        number = 0

        createdDate = 0.0
        meetingDate = 0.0

        startedDate = 0.0
        completedDate = 0.0

        status = BasicStatus.Raised.ordinal

        issues.clear()
        actions.clear()

        files.clear()
        operators.clear()

        url = ""
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value into the wrong field. A null string read back becomes an
     * empty string.
     */
    constructor(parcel: Parcel) : this() {

        id = parcel.readString() ?: ""
        creatorId = parcel.readString() ?: ""
        creatorName = parcel.readString() ?: ""
        farmId = parcel.readString() ?: ""
        farmName = parcel.readString() ?: ""

        description = parcel.readString() ?: ""
        notes = parcel.readString() ?: ""
        url = parcel.readString() ?: ""

        number = parcel.readInt()

        createdDate = parcel.readDouble()

        meetingDate = parcel.readDouble()

        startedDate = parcel.readDouble()
        completedDate = parcel.readDouble()

        status = parcel.readInt()

        // The class loaders let the parcel rebuild each element type. The cast expects a list to
        // be present, and writeToParcel always writes all four lists.
        issues = parcel.readArrayList(MeetingItem::class.java.classLoader) as ArrayList<MeetingItem>
        actions = parcel.readArrayList(MeetingAction::class.java.classLoader) as ArrayList<MeetingAction>

        files = parcel.readArrayList(ActivityFileStorage::class.java.classLoader) as ArrayList<ActivityFileStorage>
        operators = parcel.readArrayList(ActivityOperator::class.java.classLoader) as ArrayList<ActivityOperator>
    }

    /**
     * The write order here is the contract for the parcel constructor: strings, number, the four
     * dates, status, then issues, actions, files and operators.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {

        parcel.writeString(id)
        parcel.writeString(creatorId)
        parcel.writeString(creatorName)
        parcel.writeString(farmId)
        parcel.writeString(farmName)

        parcel.writeString(description)
        parcel.writeString(notes)
        parcel.writeString(url)

        parcel.writeInt(number)

        parcel.writeDouble(createdDate)

        parcel.writeDouble(meetingDate)

        parcel.writeDouble(startedDate)
        parcel.writeDouble(completedDate)

        parcel.writeInt(status)

        parcel.writeList(issues)
        parcel.writeList(actions)

        parcel.writeList(files)
        parcel.writeList(operators)
    }

    /**
     * 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so Android finds the static Parcelable.Creator field it needs
     * to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<ToolboxMeeting> {

        override fun createFromParcel(parcel: Parcel): ToolboxMeeting {
            return ToolboxMeeting(parcel)
        }

        override fun newArray(size: Int): Array<ToolboxMeeting?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * id is set before the lists are read because addFile passes this.id to each file's storage
     * reference.
     */
    constructor(id: String, snapshot: DataSnapshot): this() {

        this.id = id

        // The reference's string form is the node's absolute URL, which getReferenceFromUrl
        // accepts later for every write.
        this.url = snapshot.ref.toString()

        val data = snapshot.value
        // If the value is not a map, for example when the node is missing, the instance keeps its
        // defaults apart from id and url.
        if (data is java.util.HashMap<*, *>) {

            @Suppress("UNCHECKED_CAST")
            val entry = data as HashMap<String, Any>

            this.creatorId = entry["creatorId"] as? String ?: ""
            this.creatorName = entry["creatorName"] as? String ?: ""
            this.farmId = entry["farmId"] as? String ?: ""
            this.farmName = entry["farmName"] as? String ?: ""
            this.description = entry["description"] as? String ?: ""
            this.notes = entry["notes"] as? String ?: ""

            // Whole numbers are accepted as Int or Long and narrowed with toInt; anything else,
            // including a missing key, gives 0.
            this.number = when(val test = entry["number"]) {
                is Int -> test
                is Long -> test.toInt()
                else -> 0
            }

            // Each date accepts Double, Int or Long, so a stored Long 42 becomes 42.0; any other
            // type or a missing key leaves the date at 0.0, which means unset.
            this.createdDate = when(val test = entry["createdDate"]) {
                is Double -> test
                is Int -> test.toDouble()
                is Long -> test.toDouble()
                else -> 0.toDouble()
            }

            this.meetingDate = when(val test = entry["meetingDate"]) {
                is Double -> test
                is Int -> test.toDouble()
                is Long -> test.toDouble()
                else -> 0.toDouble()
            }

            this.startedDate = when(val test = entry["startedDate"]) {
                is Double -> test
                is Int -> test.toDouble()
                is Long -> test.toDouble()
                else -> 0.toDouble()
            }

            this.completedDate = when(val test = entry["completedDate"]) {
                is Double -> test
                is Int -> test.toDouble()
                is Long -> test.toDouble()
                else -> 0.toDouble()
            }

            // A missing or non-integer status falls back to Raised.
            this.status = when(val test = entry["status"]) {
                is Int -> test
                is Long -> test.toInt()
                else -> BasicStatus.Raised.ordinal
            }

            // Each child key is an item id and each value its field map; entries whose value is
            // not a map are skipped. The list order follows the map's iteration, not the items'
            // index field.
            val issuesObject = entry["issues"]
            if (issuesObject is java.util.HashMap<*,*>) {

                this.issues.clear()

                @Suppress("UNCHECKED_CAST")
                for (issue in issuesObject) {
                    val issueData = issue.value
                    if (issue.key is String && issueData is java.util.HashMap<*, *>)
                        this.issues.add(MeetingItem(issue.key.toString(), issueData as HashMap<String, Any>))
                }
            }

            val actionsObject = entry["actions"]
            if (actionsObject is java.util.HashMap<*,*>) {

                this.actions.clear()

                @Suppress("UNCHECKED_CAST")
                for (action in actionsObject) {
                    val actionData = action.value
                    if (action.key is String && actionData is java.util.HashMap<*, *>)
                        this.actions.add(MeetingAction(action.key.toString(), actionData as HashMap<String, Any>))
                }
            }

            val filesObject = entry["files"]
            if (filesObject is java.util.HashMap<*,*>) {

                this.files.clear()

                @Suppress("UNCHECKED_CAST")
                for (file in filesObject) {
                    val fileData = file.value
                    if (file.key is String && fileData is java.util.HashMap<*, *>) {
                        this.addFile(file.key.toString(), fileData as HashMap<String, Any>)
                    }
                }

                // Sorting by fileName makes the displayed order independent of the map's iteration
                // order.
                this.files.sortBy { it.fileName }
            }

            // Operators are stored as a map from user id to name; entries with an empty id or name
            // are skipped, and appendOperator keeps one entry per id.
            val operatorsObject = entry["operators"]
            if (operatorsObject is java.util.HashMap<*, *>) {

                this.operators.clear()

                for (user in operatorsObject) {
                    val userId = user.key
                    val userName = user.value
                    if (userId is String && userName is String && userId.isNotEmpty() && userName.isNotEmpty()) {
                        this.appendOperator(ActivityOperator(userId, userName))
                    }
                }
            }
        }
    }

    /**
     * update runs while url is still the empty string from init, so the map is applied locally
     * without being written back; url is assigned only afterwards.
     */
    constructor(inId: String, inUrl: String, updates: HashMap<String, Any>): this() {

        id = inId

        this.update(updates)

        url = inUrl
    }

    /**
     * Applies only keys that are present with an expected type; missing or mistyped keys leave
     * their fields unchanged. Issues and actions are appended to the existing lists, while files
     * and operators replace any entry with the same id.
     */
    fun update(updates: HashMap<String, Any> ) {

        if (!updates.isNullOrEmpty()) {

            updates["creatorId"]?.let {
                if (it is String)
                    this.creatorId = it
            }

            updates["creatorName"]?.let {
                if (it is String)
                    this.creatorName = it
            }

            updates["farmId"]?.let {
                if (it is String)
                    this.farmId = it
            }

            updates["farmName"]?.let {
                if (it is String)
                    this.farmName = it
            }

            updates["description"]?.let {
                if (it is String)
                    this.description = it
            }

            updates["notes"]?.let {
                if (it is String)
                    this.notes = it
            }

            updates["createdDate"]?.let {
                when (it) {
                    is Double -> this.createdDate = it
                    is Int -> this.createdDate = it.toDouble()
                    is Long -> this.createdDate = it.toDouble()
                }
            }

            updates["meetingDate"]?.let {
                when (it) {
                    is Double -> this.meetingDate = it
                    is Int -> this.meetingDate = it.toDouble()
                    is Long -> this.meetingDate = it.toDouble()
                }
            }

            updates["startedDate"]?.let {
                when (it) {
                    is Double -> this.startedDate = it
                    is Int -> this.startedDate = it.toDouble()
                    is Long -> this.startedDate = it.toDouble()
                }
            }

            updates["completedDate"]?.let {
                when (it) {
                    is Double -> this.completedDate = it
                    is Int -> this.completedDate = it.toDouble()
                    is Long -> this.completedDate = it.toDouble()
                }
            }

            // Here status is taken only when it is an Int; any other type leaves it unchanged.
            updates["status"]?.let {
                if (it is Int)
                    this.status = it
            }

            updates["issues"]?.let {
                if (it is java.util.HashMap<*,*>) {
                    @Suppress("UNCHECKED_CAST")
                    for (issue in it) {
                        val issueData = issue.value
                        if (issue.key is String && issueData is java.util.HashMap<*, *>)
                            this.issues.add(MeetingItem(issue.key.toString(), issueData as HashMap<String, Any>))
                    }
                }
            }

            updates["actions"]?.let {
                if (it is java.util.HashMap<*,*>) {
                    @Suppress("UNCHECKED_CAST")
                    for (action in it) {
                        val actionData = action.value
                        if (action.key is String && actionData is java.util.HashMap<*, *>)
                            this.actions.add(MeetingAction(action.key.toString(), actionData as HashMap<String, Any>))
                    }
                }
            }

            updates["files"]?.let { filesData ->
                if (filesData is java.util.HashMap<*, *>) {
                    @Suppress("UNCHECKED_CAST")
                    for (file in filesData) {
                        val fileData = file.value
                        if (file.key is String && fileData is java.util.HashMap<*, *>)
                            this.addFile(file.key.toString(), fileData as HashMap<String, Any>)
                    }
                }
            }

            updates["operators"]?.let {
                if (it is java.util.HashMap<*, *>) {
                    for (user in it) {
                        val userId = user.key
                        val userName = user.value
                        if (userId is String && userName is String && userId.isNotEmpty() && userName.isNotEmpty()) {
                            this.appendOperator(ActivityOperator(userId, userName))
                        }
                    }
                }
            }
        }

        // The same map is then written with updateChildren whenever url is set, even when it was
        // empty, so each key is treated as a child path and children not named in the map are
        // kept.
        if (url.isNotEmpty()) {
            FirebaseDatabase.getInstance().getReferenceFromUrl(url).updateChildren(updates)
        }
    }

    /**
     * Expects a snapshot of a single child node named issues, actions or files, and replaces that
     * whole list with its contents. Any other key, or a value that is not a map such as a removed
     * node, leaves everything unchanged.
     */
    fun updateFromSnapshot(snapshot: DataSnapshot) {

        val data = snapshot.value
        if (data is java.util.HashMap<*, *>) {

            if (snapshot.key == "issues") {

                this.issues.clear()

                @Suppress("UNCHECKED_CAST")
                for (issue in data) {
                    val issueData = issue.value
                    if (issue.key is String && issueData is java.util.HashMap<*, *>)
                        this.issues.add(MeetingItem(issue.key.toString(), issueData as HashMap<String, Any>))
                }
            }

            if (snapshot.key == "actions") {

                this.actions.clear()

                @Suppress("UNCHECKED_CAST")
                for (action in data) {
                    val actionData = action.value
                    if (action.key is String && actionData is java.util.HashMap<*, *>)
                        this.actions.add(MeetingAction(action.key.toString(), actionData as HashMap<String, Any>))
                }
            }

            if (snapshot.key == "files") {

                this.files.clear()

                @Suppress("UNCHECKED_CAST")
                for (file in data) {
                    val fileData = file.value
                    if (file.key is String && fileData is java.util.HashMap<*, *>)
                        this.addFile(file.key.toString(), fileData as HashMap<String, Any>)
                }

                this.files.sortBy { it.fileName }
            }
        }
    }

    /**
     * Only a files snapshot is handled: for each child whose value is a map, the first local file
     * with the same id is removed.
     */
    fun removeFromSnapshot(snapshot: DataSnapshot) {
        val data = snapshot.value
        if (data is java.util.HashMap<*, *>) {

            if (snapshot.key == "files") {

                for (file in data) {
                    val fileData = file.value
                    if (file.key is String && fileData is java.util.HashMap<*, *>) {

                        for (localFile in this.files) {
                            if (localFile.id == file.key) {
                                this.files.remove(localFile)
                                // Leaving the inner loop right after the removal matters, because
                                // advancing an ArrayList iterator after remove can throw
                                // ConcurrentModificationException.
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Seconds are truncated by toLong before scaling, so 90.7 becomes 90000 ms. The result shows a
     * medium date and a short time in the default locale and time zone.
     */
    fun createdDateString(): String {

        if (this.createdDate == 0.0) {
            return "None"
        }

        return DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT ).format(Date(this.createdDate.toLong() * 1000))
    }

    /**
     * Shows the date only, with no time part.
     */
    fun meetingDateString(): String {

        if (this.meetingDate == 0.0) {
            return "None"
        }

        return DateFormat.getDateInstance( DateFormat.MEDIUM ).format(Date(this.meetingDate.toLong() * 1000))
    }

    fun startedDateString(): String {

        if (this.startedDate == 0.0) {
            return "None"
        }

        return DateFormat.getDateInstance( DateFormat.MEDIUM ).format(Date(this.startedDate.toLong() * 1000))
    }

    /**
     * Pairs with startedDateString by formatting the same instant as a short time only.
     */
    fun startedTimeString(): String {

        if (this.startedDate == 0.0) {
            return "None"
        }

        return DateFormat.getTimeInstance( DateFormat.SHORT ).format(Date(this.startedDate.toLong() * 1000))
    }

    fun completedDateString(): String {

        if (this.completedDate == 0.0) {
            return "None"
        }

        return DateFormat.getDateInstance( DateFormat.MEDIUM ).format(Date(this.completedDate.toLong() * 1000))
    }

    /**
     * Pairs with completedDateString by formatting the same instant as a short time only.
     */
    fun completedTimeString(): String {

        if (this.completedDate == 0.0) {
            return "None"
        }

        return DateFormat.getTimeInstance( DateFormat.SHORT ).format(Date(this.completedDate.toLong() * 1000))
    }

    /**
     * For a stored meeting the item is written to the database, and this branch leaves the local
     * issues list unchanged; an unstored meeting gets only the local upsert from updateIssue.
     */
    fun addNewIssue(meetingItem: MeetingItem) {

        // Commit to firebase when the meeting is stored, otherwise update locally
        if (id.isNotEmpty() && url.isNotEmpty()) {

            val reference: DatabaseReference?

            if (meetingItem.id.isNullOrEmpty()) {
                // push() creates a new unique child key on the client without writing anything; it
                // becomes the item id and the last segment of the issues path.
                meetingItem.id = FirebaseDatabase.getInstance().getReferenceFromUrl(url).push().key.toString()
            }

            reference = FirebaseDatabase.getInstance().getReferenceFromUrl(url).child( "issues/" + meetingItem.id)

            meetingItem.commit(reference)
        }
        else {
            updateIssue(meetingItem)
        }
    }

    /**
     * Upserts by id: an item with a matching id replaces it in place, otherwise the item is added
     * at the end.
     */
    fun updateIssue(meetingItem: MeetingItem) {

        // Update locally
        val index = issues.indexOfFirst { it.id == meetingItem.id }
        if (index > -1) {
            issues[index] = meetingItem
        } else {
            issues.add(meetingItem)
        }
    }

    /**
     * Removes locally first, then deletes issues/<id> only when commit is true and both url and
     * the item id are set. Reindexing afterwards uses the same commit flag, so the gap left by the
     * removal is closed locally and, when committing, in the database.
     */
    fun removeIssue(meetingItem: MeetingItem, commit: Boolean = true) {

        // Update locally
        val index = issues.indexOfFirst { it.id == meetingItem.id }
        if (index > -1) {
            issues.removeAt(index)
        }

        if (commit) {
            if (url.isNotEmpty() && meetingItem.id.isNotEmpty()) {
                FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("issues/" + meetingItem.id).removeValue()
            }
        }

        reIndexIssues(commit)
    }

    /**
     * Sorts by the stored index, then renumbers from 0. For example, indexes 0, 2, 3 become 0, 1,
     * 2; only the two changed items get an index write, and only when commit is true and url and
     * the item id are set.
     */
    fun reIndexIssues(commit: Boolean = true) {

        // Reindex the issues locally
        issues.sortBy { it.index }

        for ((index, issue) in issues.withIndex()) {
            if (issue.index != index) {
                issue.index = index
                if (commit && url.isNotEmpty() && issue.id.isNotEmpty()) {
                    FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("issues/" + issue.id + "/index").setValue(index)
                }
            }
        }
    }

    /**
     * Same flow as addNewIssue, but writing under actions/<id>.
     */
    fun addNewAction(meetingAction: MeetingAction) {

        // Commit to firebase when the meeting is stored, otherwise update locally
        if (id.isNotEmpty() && url.isNotEmpty()) {

            val reference: DatabaseReference?

            if (meetingAction.id.isNullOrEmpty()) {
                meetingAction.id = FirebaseDatabase.getInstance().getReferenceFromUrl(url).push().key.toString()
            }

            reference = FirebaseDatabase.getInstance().getReferenceFromUrl(url).child( "actions/" + meetingAction.id)

            meetingAction.commit(reference)
        }
        else {
            updateAction(meetingAction)
        }
    }

    fun updateAction(meetingAction: MeetingAction) {

        // Update locally
        val index = actions.indexOfFirst { it.id == meetingAction.id }
        if (index > -1) {
            actions[index] = meetingAction
        } else {
            actions.add(meetingAction)
        }
    }

    /**
     * Same flow as removeIssue for the actions list and the actions path.
     */
    fun removeAction(meetingAction: MeetingAction, commit: Boolean = true) {

        // Update locally
        val index = actions.indexOfFirst { it.id == meetingAction.id }
        if (index > -1) {
            actions.removeAt(index)
        }

        if (commit) {
            if (url.isNotEmpty() && meetingAction.id.isNotEmpty()) {
                FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("actions/" + meetingAction.id).removeValue()
            }
        }

        reIndexActions(commit)
    }

    /**
     * Same renumbering as reIndexIssues, with writes to actions/<id>/index.
     */
    fun reIndexActions(commit: Boolean = true) {

        // Reindex the actions locally
        actions.sortBy { it.index }

        for ((index, action) in actions.withIndex()) {
            if (action.index != index) {
                action.index = index
                if (commit && url.isNotEmpty() && action.id.isNotEmpty()) {
                    FirebaseDatabase.getInstance().getReferenceFromUrl(url).child("actions/" + action.id + "/index").setValue(index)
                }
            }
        }
    }

    /**
     * Replaces the whole operator list with the given users. The branch is chosen on id alone, so
     * a meeting with an id is expected to have a url that getReferenceFromUrl can resolve.
     */
    fun updateOperators(users: ArrayList<FsUser>) {

        if (this.id.isNotEmpty()) {

            // Update the references in firebase
            val reference = FirebaseDatabase.getInstance().getReferenceFromUrl(this.url)
            // The id-to-name map mirrors how the snapshot constructor reads operators back; a
            // repeated user id keeps its last name.
            val userIds = HashMap<String, String>()

            // Update the operators here to avoid re-write
            this.operators.clear()
            if (users.size > 0) {
                for (user in users) {
                    userIds[user.id] = user.name()
                    this.operators.add(ActivityOperator(user.id, user.name()))
                }

                // setValue overwrites the whole operators node, so users left out of the list are
                // dropped from the database as well; an empty list removes the node.
                reference.child("operators").setValue(userIds)
            }
            else {
                reference.child("operators").removeValue()
            }
        }
        else {

            // Update the operators locally
            this.operators.clear()
            if (users.size > 0) {
                for (user in users)
                    this.operators.add(ActivityOperator(user.id, user.name()))
            }
        }
    }

    /**
     * Upserts by user id, so repeated ids from a snapshot or update map keep only the last name.
     */
    private fun appendOperator(user: ActivityOperator) {

        // Update locally
        val index = this.operators.indexOfFirst { it.id == user.id }
        if (index > -1) {
            this.operators[index] = user
        } else {
            this.operators.add(user)
        }
    }

    /**
     * Linear search by user id; an empty operator list always gives false.
     */
    fun userIsOperator(inId: String): Boolean {

        for (operator in this.operators) {
            if (operator.id == inId) {
                return true
            }
        }

        return false
    }

    /**
     * Names are sorted before joining, so operators Zoe and Al give "Al, Zoe"; no operators give
     * an empty string.
     */
    fun getOperatorNames(): String {

        val names = java.util.ArrayList<String>()

        for (operator in this.operators) {
            names.add(operator.name)
        }

        names.sort()

        return java.lang.String.join(", ", names)
    }

    /**
     * Pads to at least four digits: number 7 gives TM-0007 and 12345 gives TM-12345.
     */
    fun buildIdentifier(): String {

        if (this.number == 0) {
            return ""
        }

        return "TM-${String.format("%04d", this.number)}"
    }

    /**
     * Builds the file from its stored map and ties its storage reference to this meeting's id, so
     * id must be set before any file is added. An existing file with the same id is replaced in
     * place, otherwise the file is appended.
     */
    fun addFile(id: String, data: java.util.HashMap<String, Any>) {

        val newFile = ActivityFileStorage(id, data)
        newFile.setFileReference(FirebaseStorageOrigin.ToolboxMeeting, this.id)

        val index = this.files.indexOfFirst { it.id == id }
        if (index > -1) {
            this.files[index] = newFile
        }
        else {
            this.files.add(newFile)
        }
    }

    /**
     * The meeting's files node; push() on it gives the key for a new file entry.
     */
    val filesDB: DatabaseReference
        get() = FirebaseDatabase.getInstance().getReferenceFromUrl(this.url).child("files")

    /**
     * Adds the uploaded file locally and writes its entry under files/<id>.
     */
    fun updateFile(file: ActivityFileStorage, id: String) {

        // fileType is stored as its enum ordinal, so reordering that enum changes the meaning of
        // entries that are already stored.
        val data = hashMapOf<String, Any>(
            "fileName" to file.fileName,
            "fileType" to file.fileType.ordinal,
            "uploadedMillis" to file.uploadedMillis,
            "uploadedById" to file.uploadedById,
            "uploadedByName" to file.uploadedByName,
            "size" to file.size
        )
        // The local list is updated before the database write, so the file appears right away; the
        // same map is then written to files/<id>.
        this.addFile(id, data)
        this.filesDB.child(id).setValue(data)
    }

    /**
     * Turns the stored ordinal back into the enum through BasicStatus.fromInt.
     */
    fun status(): BasicStatus {
        return BasicStatus.fromInt(this.status)
    }

    /**
     * Returns fixed resource ids that are the same for every meeting, whatever its status.
     */
    fun icon(): Int {
        return R.drawable.ic_toolbox_meeting
    }

    fun iconColour(): Int {
        return R.color.toolbox_meeting_colour
    }
}
