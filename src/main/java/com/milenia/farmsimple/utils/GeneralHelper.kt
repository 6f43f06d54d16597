/*
 * Holds process-wide app state and shared helpers in one companion object: the signed-in user, the
 * subscription, general farm settings and cached lists sit in mutable fields that other code
 * assigns and that the permission, feature and URL helpers read. Edit checks combine a record's
 * charged-out, read-only and completed state with whether the current user is its operator or has
 * the matching module enabled. The weather-service helpers build request URLs and HMAC-SHA256
 * signatures from keys stored on general, and take their base URLs from system properties with
 * fixed defaults. initialiseFirebase must run before any cloud-function helper, because those
 * helpers use the functions client it assigns. The remaining helpers are lookups over farm, silo,
 * tank and ticket lists, unit and date conversions, and small dialog, keyboard and barcode
 * utilities.
 */
package com.milenia.farmsimple.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import android.view.inputmethod.InputMethodManager
import com.milenia.farmsimple.R
import com.milenia.farmsimple.models.General
import com.milenia.farmsimple.models.Subscription
import com.milenia.farmsimple.models.activities.Grazing
import com.milenia.farmsimple.models.activities.Harvest
import com.milenia.farmsimple.models.activities.Irrigation
import com.milenia.farmsimple.models.activities.Maintenance
import com.milenia.farmsimple.models.activities.Planting
import com.milenia.farmsimple.models.activities.SprayLog
import com.milenia.farmsimple.models.activities.Spreading
import com.milenia.farmsimple.models.activities.VetTreatment
import com.milenia.farmsimple.models.assets.Chemical
import com.milenia.farmsimple.models.assets.Cultivar
import com.milenia.farmsimple.models.assets.Equipment
import com.milenia.farmsimple.models.assets.Farm
import com.milenia.farmsimple.models.assets.Fertiliser
import com.milenia.farmsimple.models.assets.FsUser
import com.milenia.farmsimple.models.assets.FsUserPermissions
import com.milenia.farmsimple.models.assets.FuelTank
import com.milenia.farmsimple.models.assets.MetosPrecipitationUnits
import com.milenia.farmsimple.models.assets.MetosWindSpeedUnits
import com.milenia.farmsimple.models.assets.Paddock
import com.milenia.farmsimple.models.assets.Silo
import com.milenia.farmsimple.models.assets.WaterStorage
import com.milenia.farmsimple.models.inventory.ChemicalTicket
import com.milenia.farmsimple.models.inventory.FertiliserTicket
import com.milenia.farmsimple.models.inventory.FuelTicket
import com.milenia.farmsimple.models.inventory.Ticket
import com.milenia.farmsimple.models.inventory.WaterTicket
import com.milenia.farmsimple.models.jobs.Job
import com.milenia.farmsimple.models.jobs.JobStatus
import com.milenia.farmsimple.models.jobs.PurchaseOrder
import com.milenia.farmsimple.models.personnel.TimesheetDuration
import com.milenia.farmsimple.models.settings.CommonSettings
import com.milenia.farmsimple.models.settings.GrainSettings
import com.milenia.farmsimple.models.settings.TimesheetSettings
import com.milenia.farmsimple.settings.SubscriptionActivity
import com.google.android.gms.tasks.Task
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import java.net.URLEncoder
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.floor

/**
 * Has no instance members, so callers reach everything through the companion below as if it were
 * static.
 */
class GeneralHelper {

    /**
     * Its fields are shared by the whole process. Whoever loads the user, subscription or settings
     * must assign them here, because until then every check reads default-constructed objects.
     */
    companion object Factory {
        /**
         * setPersistenceEnabled must be called before any other use of the database instance. This
         * flag keeps a repeated initialise call from reaching it a second time.
         */
        var firebaseInitialised: Boolean = false

        /** Enables database persistence and sets up the functions client, once only. */
        fun initialiseFirebase() {
            if (!firebaseInitialised) {
                FirebaseDatabase.getInstance().setPersistenceEnabled(true)
                // Assigns the lateinit client used by addMessage, sendHttpsCallable and
                // sendContractorInductionMessage. Calling any of them before this line throws
                // UninitializedPropertyAccessException.
                functions = FirebaseFunctions.getInstance()
                firebaseInitialised = true
            }
        }

        /** This umbrella method is used to determine if a job can be edited by the current user. */
        fun userCanEditJob(job: Job): Boolean {
            // Reads the shared user once, so all four tests below run against the same object.
            val currentUser = user
            // A completed job is never editable. Otherwise any one of creator, assignee, Owner or
            // Admin is enough. For example, an Admin who neither created the job nor is assigned
            // to it can still edit it while it is open.
            if (job.status() != JobStatus.Completed &&
               (job.creatorId == currentUser.id ||
                job.userIsAssigned(currentUser.id) ||
                currentUser.permissions() == FsUserPermissions.Owner ||
                currentUser.permissions() == FsUserPermissions.Admin)) {
                return true
            }
            return false
        }

        /**
         * Refusals come first: a missing record, a charged-out record, a view opened from a ticket
         * or a completed record all return false. Only after that does operator status or the
         * spray-log module flag grant access.
         */
        fun userCanEditSprayLog(showFromTicket: Boolean, sprayLog: SprayLog?): Boolean {
            if (sprayLog == null || sprayLog.chargedOut || showFromTicket || sprayLog.isCompleted()) {
                return false
            }
            if (sprayLog.userIsOperator(user.id) || user.sprayLogEnabled()) {
                return true
            }
            return false
        }

        /**
         * Same as userCanEditSprayLog but without the completion test, so a finished log stays
         * editable by its operator or a spray-log-enabled user until it is charged out.
         */
        fun userCanEditSprayLogCompleted(showFromTicket: Boolean, sprayLog: SprayLog?): Boolean {
            if (sprayLog == null || sprayLog.chargedOut || showFromTicket) {
                return false
            }
            if (sprayLog.userIsOperator(user.id) || user.sprayLogEnabled()) {
                return true
            }
            return false
        }

        /**
         * Same gate order as the spray-log check, with the planting module flag in place of the
         * spray-log flag.
         */
        fun userCanEditPlanting(showFromTicket: Boolean, record: Planting?): Boolean {
            if (record == null || record.chargedOut || showFromTicket || record.isCompleted()) {
                return false
            }
            if (record.userIsOperator(user.id) || user.plantingEnabled()) {
                return true
            }
            return false
        }

        /**
         * Completed-record form of the planting check. A finished planting remains editable until
         * it is charged out or is shown from a ticket.
         */
        fun userCanEditPlantingCompleted(showFromTicket: Boolean, record: Planting?): Boolean {
            if (record == null || record.chargedOut || showFromTicket) {
                return false
            }
            if (record.userIsOperator(user.id) || user.plantingEnabled()) {
                return true
            }
            return false
        }

        /**
         * Spreading version of the open-record gate. Charged out, shown from a ticket or completed
         * all block editing before the operator or module test is reached.
         */
        fun userCanEditSpreading(showFromTicket: Boolean, record: Spreading?): Boolean {
            if (record == null || record.chargedOut || showFromTicket || record.isCompleted()) {
                return false
            }
            if (record.userIsOperator(user.id) || user.spreadingEnabled()) {
                return true
            }
            return false
        }

        /**
         * Like userCanEditSpreading but without the completion test.
         */
        fun userCanEditSpreadingCompleted(showFromTicket: Boolean, record: Spreading?): Boolean {
            if (record == null || record.chargedOut || showFromTicket) {
                return false
            }
            if (record.userIsOperator(user.id) || user.spreadingEnabled()) {
                return true
            }
            return false
        }

        /**
         * Harvest version of the open-record gate, using the harvest module flag.
         */
        fun userCanEditHarvest(showFromTicket: Boolean, record: Harvest?): Boolean {
            if (record == null || record.chargedOut || showFromTicket || record.isCompleted()) {
                return false
            }
            if (record.userIsOperator(user.id) || user.harvestEnabled()) {
                return true
            }
            return false
        }

        /**
         * Completed-record form of the harvest check. Only the charged-out state and the ticket
         * view block editing.
         */
        fun userCanEditHarvestCompleted(showFromTicket: Boolean, record: Harvest?): Boolean {
            if (record == null || record.chargedOut || showFromTicket) {
                return false
            }
            if (record.userIsOperator(user.id) || user.harvestEnabled()) {
                return true
            }
            return false
        }

        /**
         * Maintenance records are gated on the paddock-maintenance module flag rather than a
         * maintenance-specific one.
         */
        fun userCanEditMaintenance(showFromTicket: Boolean, record: Maintenance?): Boolean {
            if (record == null || record.chargedOut || showFromTicket || record.isCompleted()) {
                return false
            }
            if (record.userIsOperator(user.id) || user.paddockMaintenanceEnabled()) {
                return true
            }
            return false
        }

        /**
         * Like userCanEditMaintenance but leaves completed records editable.
         */
        fun userCanEditMaintenanceCompleted(showFromTicket: Boolean, record: Maintenance?): Boolean {
            if (record == null || record.chargedOut || showFromTicket) {
                return false
            }
            if (record.userIsOperator(user.id) || user.paddockMaintenanceEnabled()) {
                return true
            }
            return false
        }

        /**
         * Here readOnly takes the place that showFromTicket has in the other checks. Any true
         * value blocks editing.
         */
        fun userCanEditIrrigation(readOnly: Boolean, record: Irrigation?): Boolean {
            if (record == null || record.chargedOut || readOnly || record.isCompleted()) {
                return false
            }
            if (record.userIsOperator(user.id) || user.irrigationEnabled()) {
                return true
            }
            return false
        }

        /**
         * Completed-record form of the irrigation check. It takes showFromTicket rather than
         * readOnly, though both play the same blocking role.
         */
        fun userCanEditIrrigationCompleted(showFromTicket: Boolean, record: Irrigation?): Boolean {
            if (record == null || record.chargedOut || showFromTicket) {
                return false
            }
            if (record.userIsOperator(user.id) || user.irrigationEnabled()) {
                return true
            }
            return false
        }

        /**
         * Grazing version of the open-record gate. readOnly, charged out or completed each return
         * false before the grazing flag is read.
         */
        fun userCanEditGrazing(readOnly: Boolean, record: Grazing?): Boolean {
            if (record == null || record.chargedOut || readOnly || record.isCompleted()) {
                return false
            }
            if (record.userIsOperator(user.id) || user.grazingEnabled()) {
                return true
            }
            return false
        }

        /**
         * Vet treatment version of the open-record gate, using the vet-treatments module flag.
         */
        fun userCanEditVetTreatment(readOnly: Boolean, record: VetTreatment?): Boolean {
            if (record == null || record.chargedOut || readOnly || record.isCompleted()) {
                return false
            }
            if (record.userIsOperator(user.id) || user.vetTreatmentsEnabled()) {
                return true
            }
            return false
        }

        /**
         * Has no charged-out or read-only input. Only a missing record or a completed status
         * blocks, after which operator status or the purchase-orders flag decides.
         */
        fun userCanEditPurchaseOrder(record: PurchaseOrder?): Boolean {
            if (record == null || record.status().isCompleted()) {
                return false
            }
            if (record.userIsOperator(user.id) || user.purchaseOrdersEnabled()) {
                return true
            }
            return false
        }

        /** Users should have admin permissions to be able to add files. */
        fun userCanAddFiles(user: FsUser): Boolean {
            // Checks the user passed in, whose parameter shadows the shared user field, so callers
            // can test someone other than the signed-in user.
            return user.permissions().adminPermissions()
        }

        /**
         * Replaced wholesale when settings load; until then readers see a default CommonSettings.
         */
        var commonSettings: CommonSettings = CommonSettings()
        /**
         * Source of the Davis, Metos and Porosity credentials and of the timesheet duration used
         * below.
         */
        var general: General = General()
        /**
         * Read by the feature checks and the storage path. Its id also prefixes every folder
         * deleted by deleteStorageFolder.
         */
        var subscription: Subscription = Subscription()
        /**
         * The signed-in user that the userCanEdit checks compare operator ids against and whose
         * module flags they read.
         */
        var user: FsUser = FsUser()

        // Many callers read these through getter calls; the JVM names keep clear of the properties' own getters.
        @JvmName("currentGeneral") fun getGeneral() = general
        /**
         * Same reasoning as the general getter: the JvmName avoids clashing with the getter
         * generated for the subscription property.
         */
        @JvmName("currentSubscription") fun getSubscription() = subscription
        @JvmName("currentUser") fun getUser() = user

        /**
         * True only when the subscription id equals one of two fixed ids. Any other id returns
         * false.
         */
        fun isBoolah() : Boolean {
            return subscription.id == "-L_99IIUMU1icw0vLMWs" ||
                    subscription.id == "-NCTdI-FVQ557NTLGsH6"
        }

        fun enterpriseAvailable(): Boolean {
            // Derives the product tier from the subscription's product id on every call, so a
            // replaced subscription takes effect at once.
            val productType = ProductType.fromProductIdentifier(subscription.productId)
            return productType.isEnterprise()
        }

        fun hrFeaturesAvailable(): Boolean {
            // The subscription's safetyAccess flag grants HR features on its own, before the
            // product type is consulted.
            if (subscription.safetyAccess) {
                return true
            }
            val productType = ProductType.fromProductIdentifier(subscription.productId)
            return productType.hasHrAccess()
        }

        /**
         * Checks run in a fixed order: free features, subscription validity, safety-access
         * features, all-features products, then a per-feature table. For example,
         * Feature.InventoryGrain with a valid CroppingMonthly subscription that does not unlock
         * everything returns true, while the same feature on another partial product returns
         * false.
         */
        fun checkIfFeatureUnlocked(feature: Feature, context: Context): Boolean {
            // Basic features which are always free.
            if (feature == Feature.JobTracker || feature == Feature.None) {
                return true
            }
            // Now check subscription for other features.
            if (!checkSubscription(context)) return false
            val productType = ProductType.fromProductIdentifier(subscription.productId)
            // Features controlled via subscription safety access setting.
            if (feature == Feature.PersonnelInductions || feature == Feature.PersonnelToolboxMeetings) {
                if (subscription.safetyAccess || productType.hasHrAccess()) {
                    return true
                }
                return false
            }
            // Product types that unlock every feature.
            if (productType.allFeaturesUnlocked()) {
                return true
            }
            // Remaining features unlocked per product type.
            return when (feature) {
                Feature.PaddocksSpraying -> productType == ProductType.CroppingMonthly
                Feature.InventoryGrain -> productType == ProductType.CroppingMonthly
                // Timesheets are open to any valid subscription that reaches this table.
                Feature.PersonnelTimeSheets -> true
                else -> false
            }
        }

        /**
         * checkSubscription sets this to true and then back to false when the subscription is
         * valid, so it stays true only after a failed check or after didCreateSubscription.
         */
        private var subscriptionChecked: Boolean = false
        /**
         * Limits the invalid-subscription dialog to once per run of failures. A later valid check
         * clears it, so a future lapse warns again.
         */
        private var subscriptionErrorShown: Boolean = false
        /**
         * Raised by didCreateSubscription, cleared by subscriptionWelcomeShown and read through
         * subscriptionCreatedStatus.
         */
        private var subscriptionCreated: Boolean = false

        /**
         * Returns the model's own validity result. The side effects are the two flags and, the
         * first time a failure is seen, a modal dialog built on the given context, which must
         * therefore be able to show one.
         */
        private fun checkSubscription(context: Context) : Boolean {
            val valid = subscription.checkSubscription()
            subscriptionChecked = true
            if (valid) {
                subscriptionErrorShown = false
                subscriptionChecked = false
            } else if (!subscriptionErrorShown) {
                subscriptionErrorShown = true
                // Owners get an extra Email button that opens SubscriptionActivity. Other users
                // are only told to contact their owner.
                if (user.permissions() == FsUserPermissions.Owner) {
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle("Warning")
                    builder.setMessage("You do not have a valid subscription.\n" +
                            "If you are working offline please connect online so that the subscription can be checked.\n\n" +
                            "Otherwise purchase/renew your subscription by contacting Greenfield Software")
                    builder.setNegativeButton("Email") { dialog, _ ->
                        dialog.dismiss()
                        context.startActivity(Intent(context, SubscriptionActivity::class.java))
                    }
                    builder.setPositiveButton("OK") { dialog, _ ->
                        dialog.dismiss()
                    }
                    builder.create().show()
                } else {
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle("Warning")
                    builder.setMessage("You do not have a valid subscription.\n" +
                            "If you are working offline please connect online so that the subscription can be checked.\n\n" +
                            "Otherwise contact your FarmSimple owner to resolve")
                    builder.setPositiveButton("OK") { dialog, _ ->
                        dialog.dismiss()
                    }
                    builder.create().show()
                }
            }
            return valid
        }

        /**
         * Stays unassigned until initialiseFirebase runs.
         */
        private lateinit var functions: FirebaseFunctions

        /**
         * Default grain settings until replaced by whoever loads them.
         */
        var grainSettings: GrainSettings = GrainSettings()

        /**
         * Default timesheet settings until replaced by whoever loads them.
         */
        var timesheetSettings: TimesheetSettings = TimesheetSettings()


        /**
         * Fire-and-forget: a failure is only logged, with the function error code and details
         * added when the cause is a FirebaseFunctionsException. The caller gets no result or error
         * back.
         */
        fun sendPayrollMessage(subscriberId: String, emailSubject: String, emailMessage: String) {
            addMessage(subscriberId, emailSubject, emailMessage)
                    .addOnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            val e = task.exception
                            if (e is FirebaseFunctionsException) {
                                Log.d("sendPayrollMessage:Exception", e.code.toString() + " : " + e.details)
                            }
                            Log.w("GeneralHelper", "sendPayrollMessage:onFailure", e)
                            return@addOnCompleteListener
                        }
                        // Message sent successfully, Log the message
                        Log.d("GeneralHelper", task.result)
                    }
        }

        /**
         * Calls the sendPayrollMessage cloud function with the three values under snake_case keys
         * and maps the reply to its data cast to String. If the call fails or the data is not a
         * string, the continuation throws and the returned task fails.
         */
        private fun addMessage(subscriberId: String, emailSubject: String, emailMessage: String): Task<String> {
            val data = hashMapOf(
                    "subscriber_id" to subscriberId,
                    "email_subject" to emailSubject,
                    "email_message" to emailMessage)

            return functions.getHttpsCallable("sendPayrollMessage").call(data).continueWith { task ->
                task.result?.data as String
            }
        }

        /**
         * Generic form of the call: sends any payload to the named function and expects the reply
         * data to be a map. task.result rethrows a failed call, so the returned task fails in that
         * case too.
         */
        fun sendHttpsCallable(name: String, payload: HashMap<String, Any>) : Task<HashMap<*, *>> {
            return functions.getHttpsCallable(name).call(payload).continueWith {task ->
                task.result?.data as HashMap<*, *>
            }
        }

        /**
         * Unlike the other callers, this returns the raw callable result. It adds the current
         * subscription id and the general name to the operator and induction ids.
         */
        fun sendContractorInductionMessage(opEmail: String, opId: String, inId: String) : Task<HttpsCallableResult> {
            val data = hashMapOf(
                    "operator_email" to opEmail,
                    "operator_id" to opId,
                    "induction_id" to inId,
                    "subscriber_id" to subscription.id,
                    "subscriber_name" to general.name)

            return functions.getHttpsCallable("sendContractorInductionMessage").call(data)
        }

        // Base URL of a weather service, overridable by the system property farmsimple.server.<name>
        fun serverUrl(name: String, default: String): String = System.getProperty("farmsimple.server.$name") ?: default

        /**
         * Uses the Davis key and secret stored on general.
         */
        @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
        fun getDavisStationsUrl(): String {
            return getDavisStationsUrl(general.davisApiKey, general.davisApiSecret)
        }

        @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
        fun getDavisStationsUrl(apiKey: String, apiSecret: String): String {
            // Whole seconds since the epoch. The signature covers exactly this value, which is
            // also sent as t so both sides sign the same text.
            val serverTime = Calendar.getInstance().timeInMillis / 1000
            // The signed text is the parameter names and values run together. For example, key K
            // at time 1000 signs api-keyKt1000.
            val hashConst = "api-key" + apiKey + "t" + serverTime.toString()
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(apiSecret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            val sig = StringBuilder()
            // Upper-case hex signature.
            for (b in mac.doFinal(hashConst.toByteArray(Charsets.UTF_8))) {
                // %02X pads each byte to two digits, so a 32-byte SHA-256 digest yields 64
                // characters. A negative byte prints from its unsigned bits, so -1 gives FF.
                sig.append(String.format("%02X", b))
            }
            // The base is the farmsimple.server.davis property when set. Only the path and query
            // are fixed here.
            return serverUrl("davis", "https://api.weatherlink.com/v2") + "/stations?api-key=" + apiKey + "&t=" + serverTime.toString() + "&api-signature=" + sig
        }

        @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
        fun getDavisCurrentConditionsUrl(stationId: String): String {
            // Uses the Davis credentials from general together with the given station.
            return getDavisCurrentConditionsUrl(general.davisApiKey, general.davisApiSecret, stationId)
        }

        @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
        fun getDavisCurrentConditionsUrl(apiKey: String, apiSecret: String, stationId: String): String {
            val serverTime = Calendar.getInstance().timeInMillis / 1000
            // Inserts station-id and the id between the key and the time in the signed text. The
            // id itself travels in the path rather than the query.
            val hashConst = "api-key" + apiKey + "station-id" + stationId + "t" + serverTime.toString()
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(apiSecret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            val sig = StringBuilder()
            // Upper-case hex signature.
            for (b in mac.doFinal(hashConst.toByteArray(Charsets.UTF_8))) {
                sig.append(String.format("%02X", b))
            }
            return serverUrl("davis", "https://api.weatherlink.com/v2") + "/current/" + stationId + "?api-key=" + apiKey + "&t=" + serverTime.toString() + "&api-signature=" + sig
        }

        fun getOzForecastStationDataUrl(stationId: String): String {
            // This metadata request carries no auth code, unlike the current-conditions URL below.
            return "${serverUrl("ozforecast", "https://ozforecast.com.au")}/cgi-bin/jsonserver.cgi?cmd=awsmetadata&id=$stationId"
        }

        fun getOzForecastCurrentConditionsUrl(stationId: String, authCode: String): String {
            // Starts from the current moment and subtracts one hour, so the request begins an hour
            // ago.
            val cal = getCalendarIso8601()
            cal.time = Date()
            cal.add(Calendar.HOUR, -1)
            val formatter = SimpleDateFormat("yyyyMMdd-HHmm", Locale.getDefault())
            // Formatting in UTC matches the utc=true flag in the query. For example, at 10:30 UTC
            // the start ends in -0930.
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            val formattedDate = formatter.format(cal.time)
            // The far-future end bound means every reading from the start time onward is
            // requested.
            return "${serverUrl("ozforecast", "https://ozforecast.com.au")}/cgi-bin/jsonserver.cgi?cmd=awsdata&utc=true&start=" + formattedDate + "&end=30000101-0000&id="+stationId+"&auth=" + authCode
        }

        fun convertOzForecastTimestamp(ts: String): Double {
            // No zone is set on this format, so the text is read in the device time zone.
            val dateFormat = SimpleDateFormat("yyyyMMdd-HHmm")
            return try {
                // Converts milliseconds to seconds. A null parse or any exception gives 0.0, which
                // the date formatters below show as None.
                dateFormat.parse(ts)?.time?.toDouble()?.div(1000) ?: 0.0
            } catch (e: Throwable) {
                0.0
            }
        }

        fun getMetosApiDateHeader(): String  {
            val cal = getCalendarIso8601()
            cal.time = Date()
            // US locale keeps day and month abbreviations in English whatever the device language.
            // The zone is forced to GMT, so z prints GMT.
            val formatter = SimpleDateFormat("EE, dd MMM yyyy HH:mm:ss z", Locale.US)
            formatter.timeZone = TimeZone.getTimeZone("GMT")
            return formatter.format(cal.time)
        }

        fun convertMetosDateTimestamp(ts: String): Double {
            // Parsed in the device time zone and returned in seconds, with 0.0 for unreadable
            // input, the same as the OzForecast converter.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            return try {
                dateFormat.parse(ts)?.time?.toDouble()?.div(1000) ?: 0.0
            } catch (e: Throwable) {
                0.0
            }
        }

        @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
        fun getMetosApiAuthorisationHeader(request: String, timestamp: String): String {
            // Defaults the method to GET and takes both Metos keys from general.
            return getMetosApiAuthorisationHeader("GET", request, timestamp, general.metosApiPublicKey, general.metosApiPrivateKey)
        }

        @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
        fun getMetosApiAuthorisationHeader(method: String, request: String, timestamp: String, publicKey: String, privateKey: String): String {
            // The signed text is method, request path, timestamp and public key, in that order.
            // For example, GET with /station/7, timestamp T and key P signs GET/station/7TP.
            val data = method + request + timestamp + publicKey
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(privateKey.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            val hmac = StringBuilder()
            // Lower-case hex signature.
            for (b in mac.doFinal(data.toByteArray(Charsets.UTF_8))) {
                // Lower-case hex, unlike the upper-case Davis signature. The result is returned as
                // hmac, the public key, a colon, then the hex.
                hmac.append(String.format("%02x", b))
            }
            return "hmac $publicKey:$hmac"
        }

        fun getPorositySessionIdUrl(): String {
            // Credentials come from general.
            return getPorositySessionIdUrl(general.porosityApiUserName, general.porosityApiPassword)
        }

        /**
         * User name and password are URL-encoded as UTF-8 so reserved characters survive the
         * query. The timeout and version are fixed.
         */
        private fun getPorositySessionIdUrl(userName: String, password: String) = "${serverUrl("porosity", "http://adcon.porosity.com.au:8080")}/addUPI?function=login&user=${URLEncoder.encode(userName, "UTF-8")}&passwd=${URLEncoder.encode(password, "UTF-8")}&timeout=60&version=1.2"

        fun getPorosityWeatherStationConfigUrl(sessionId: String, stationId: String): String {
            // Takes a session id and a station id. Neither is URL-encoded here.
            return "${serverUrl("porosity", "http://adcon.porosity.com.au:8080")}/addUPI?function=getconfig&session-id=$sessionId&id=$stationId"
        }

        fun getPorosityWeatherStationAttribsUrl(sessionId: String, stationId: String): String {
            // Same query shape as the config URL, with function=getattrib.
            return "${serverUrl("porosity", "http://adcon.porosity.com.au:8080")}/addUPI?function=getattrib&session-id=$sessionId&id=$stationId"
        }

        fun getPorosityWeatherDataUrl(sessionId: String, stationId: String): String {
            // Same query shape as the config URL, with function=getData.
            return "${serverUrl("porosity", "http://adcon.porosity.com.au:8080")}/addUPI?function=getData&session-id=$sessionId&id=$stationId"
        }

        fun convertPorosityDateTimestamp(ts: String): Double {
            // The pattern has a literal T between date and time, and parsing uses the device time
            // zone.
            val dateFormat = SimpleDateFormat("yyyyMMdd'T'HH:mm:ss")
            return try {
                // Unlike the OzForecast and Metos converters, this returns milliseconds rather
                // than seconds. Failure still gives 0.0.
                dateFormat.parse(ts)?.time?.toDouble() ?: 0.0
            } catch (e: Throwable) {
                0.0
            }
        }

        fun getMetosStationInformationUrl(stationId: String): String {
            // Builds the full URL from the path helper below, so the same path string can also be
            // passed as the request signed by getMetosApiAuthorisationHeader.
            return getMetosStationUrl(getMetosStationInformationRequest(stationId))
        }

        fun getMetosStationInformationRequest(stationId: String): String {
            return "/station/$stationId"
        }

        fun getMetosStationSensorsUrl(stationId: String): String {
            // Full URL from the sensors path, in the same pattern as the station-information pair.
            return getMetosStationUrl(getMetosStationSensorsRequest(stationId))
        }

        fun getMetosStationSensorsRequest(stationId: String): String {
            return "/station/$stationId/sensors"
        }

        fun getMetosStationLatestUrl(stationId: String): String {
            // Full URL from the latest-data path, in the same pattern as the other Metos pairs.
            return getMetosStationUrl(getMetosStationLatestRequest(stationId))
        }

        fun getMetosStationLatestRequest(stationId: String): String {
            return "/data/$stationId/raw/last/1"
        }

        fun getMetosStationUrl(request: String): String {
            // The base is the farmsimple.server.metos property when set. The request path is
            // appended unchanged.
            return serverUrl("metos", "https://api.fieldclimate.com/v2") + request
        }

        fun displayErrorAlert(context: Context?, errorMsg: String) {
            // Fixes the title to Error.
            displayAlert(context, "Error", errorMsg)
        }

        fun displayWarningAlert(context: Context?, errorMsg: String) {
            // Fixes the title to Warning, though the parameter is still named errorMsg.
            displayAlert(context, "Warning", errorMsg)
        }

        /**
         * Shows a single OK button that only dismisses. The message is shown as given whatever the
         * title.
         */
        fun displayAlert(context: Context?, title: String, errorMsg: String) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(title)
            builder.setMessage(errorMsg)
            builder.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
            }
            builder.create().show()
        }

        /**
         * Linear scan returning the first cultivar whose id matches the paddock's cultivarId. An
         * empty list or no match gives null.
         */
        fun getPaddockCultivar(paddock: Paddock, cultivars: ArrayList<Cultivar>) : Cultivar? {
            if (cultivars.size > 0) {
                for (cultivar in cultivars) {
                    if (cultivar.id == paddock.cultivarId) {
                        return cultivar
                    }
                }
            }
            return null
        }

        /**
         * Same scan as getPaddockCultivar, keyed on the silo's cultivarId.
         */
        fun getSiloCultivar(silo: Silo, cultivars: ArrayList<Cultivar>) : Cultivar? {
            if (cultivars.size > 0) {
                for (cultivar in cultivars) {
                    if (cultivar.id == silo.cultivarId) {
                        return cultivar
                    }
                }
            }
            return null
        }

        fun subscriptionCreatedStatus(): Boolean {
            return subscriptionCreated
        }

        /**
         * Sets both flags, so subscriptionCheckedStatus reads true until the next valid
         * checkSubscription clears it.
         */
        fun didCreateSubscription() {
            subscriptionCreated = true
            subscriptionChecked = true
        }

        fun subscriptionCheckedStatus(): Boolean {
            return subscriptionChecked
        }

        fun subscriptionWelcomeShown() {
            // Clears only the created flag. subscriptionChecked is left as it was.
            subscriptionCreated = false
        }

        fun twoWeeklyTimesheets(): Boolean {
            // True only for TwoWeeks. Any other duration counts as weekly.
            return general.timesheetDuration() == TimesheetDuration.TwoWeeks
        }

        fun daysInTimesheet(): Int {
            // Returns 14 for two-week timesheets and 7 for any other duration.
            return if (general.timesheetDuration() == TimesheetDuration.TwoWeeks) 14 else 7
        }

        fun celsiusToFahrenheitString(temp: Double): String {
            // Formats through doubleToString, so 20.0 gives 68 and 100.0 gives 212.
            return doubleToString(celsiusToFahrenheit(temp))
        }

        fun fahrenheitToCelsiusString(temp: Double): String {
            // Converts first, then trims decimals through doubleToString.
            return doubleToString(fahrenheitToCelsius(temp))
        }

        fun celsiusToFahrenheit(temp: Double): Double {
            return (temp * 1.8) + 32.0
        }

        fun fahrenheitToCelsius(temp: Double): Double {
            return (temp - 32.0) / 1.8
        }

        fun getMetosWindSpeedUnits(item: String): MetosWindSpeedUnits {
            // An unknown or empty unit string falls back to metres per second, the same as an
            // explicit m/s.
            return when (item) {
                "kn" -> MetosWindSpeedUnits.Knots
                "yd/min" -> MetosWindSpeedUnits.YardsMinute
                "ft/min" -> MetosWindSpeedUnits.FeetMinute
                "mph" -> MetosWindSpeedUnits.MilesHour
                "ft/s" -> MetosWindSpeedUnits.FeetSecond
                "km/h" -> MetosWindSpeedUnits.KilosHour
                "m/s" -> MetosWindSpeedUnits.MetresSecond
                else -> MetosWindSpeedUnits.MetresSecond
            }
        }

        fun getMetosPrecipitationUnits(item: String): MetosPrecipitationUnits {
            // An unknown or empty unit string falls back to millimetres, the same as an explicit
            // mm.
            return when (item) {
                "in" -> MetosPrecipitationUnits.Inches
                "ft" -> MetosPrecipitationUnits.Feet
                "m" -> MetosPrecipitationUnits.Metres
                "cm" -> MetosPrecipitationUnits.Centimetres
                "yd" -> MetosPrecipitationUnits.Yards
                "mm" -> MetosPrecipitationUnits.Millimetres
                else -> MetosPrecipitationUnits.Millimetres
            }
        }

        /**
         * Each read builds a new Calendar, so callers can change it without affecting anyone else.
         * The JvmName keeps it apart from getCalendarIso8601.
         */
        val calendarIso8601: Calendar
            @JvmName("calendarIso8601") get() = getCalendarIso8601()

        /**
         * Monday-first weeks with at least four days in week one are the ISO 8601 week rules, so
         * WEEK_OF_YEAR follows ISO numbering. The time is the current moment in the default zone.
         */
        fun getCalendarIso8601(): Calendar {
            val cal = Calendar.getInstance()
            cal.firstDayOfWeek = Calendar.MONDAY
            cal.minimalDaysInFirstWeek = 4
            return cal
        }

        fun inchesToMillimetres(amount: Double): Double {
            return amount * 25.4
        }

        fun kphToMph(kph: Double): Double {
            // A mile is exactly 1.609344 km, so dividing converts km/h to mph. The helper below
            // multiplies to convert back.
            return kph / 1.609344
        }

        fun millimetresToInches(amount: Double): Double {
            return amount / 25.4
        }

        fun mphTpKph(mph: Double): Double {
            return mph * 1.609344
        }

        fun getDayOfWeekIso8601(calendar: Calendar): Int {
            // Calendar numbers Sunday 1 through Saturday 7. Subtracting one gives Monday 1 through
            // Saturday 6 and Sunday 0, which is then mapped to 7. For example, Wednesday 4 becomes
            // 3.
            val nominal = calendar.get(Calendar.DAY_OF_WEEK) - 1
            return if (nominal == 0) 7 else nominal
        }

        /**
         * Computes the ISO week-year from the calendar's own date. Early January days in the
         * previous year's last week move back a year, and late December days in next year's week 1
         * move forward.
         */
        fun getYearIso8601(calendar: Calendar): Int {
            var year = calendar.get(Calendar.YEAR)
            when (calendar.get(Calendar.MONTH)) {
                Calendar.JANUARY -> {
                    // For example, the 2nd of January on a Sunday gives 7 - 2 = 5, which is more
                    // than 3, so that day belongs to the previous year's last week.
                    if (getDayOfWeekIso8601(calendar) - calendar.get(Calendar.DAY_OF_MONTH) > 3) {
                        --year
                    }
                }
                Calendar.DECEMBER -> {
                    // For example, the 29th of December on a Monday gives 29 - 1 = 28, which is
                    // more than 27, so that week is week 1 of the next year.
                    if (calendar.get(Calendar.DAY_OF_MONTH) - getDayOfWeekIso8601(calendar) > 27) {
                        ++year
                    }
                }
                else -> {}
            }
            return year
        }

        /**
         * Picks the fewest decimals, up to two, that show the value exactly: 3.0 gives 3, 2.5
         * gives 2.5 and 1.234 gives 1.23. decimalPlaces 0 or 1 only caps the count. It cannot add
         * decimals a shorter branch already chose, and the default -1 forces nothing.
         */
        fun doubleToString(value: Double, decimalPlaces: Int = -1): String {
            val format = when {
                value == floor(value) || decimalPlaces == 0 -> {
                    "%.0f"
                }
                value * 10 == floor(value * 10) || decimalPlaces == 1 -> {
                    "%.1f"
                }
                else -> {
                    "%.2f"
                }
            }
            // String.format uses the default locale, so the decimal separator may be a comma.
            return String.format(format, value)
        }

        fun utcDateToLocal(date: Date): Date {
            // Reads the wall-clock fields in UTC and rebuilds them in the default zone. The same
            // clock time is kept while the instant shifts by the zone offset: 12:00 UTC in a
            // UTC+10 zone becomes 12:00 local, which is 02:00 UTC.
            val calendar = getCalendarIso8601()
            calendar.timeZone = TimeZone.getTimeZone("UTC")
            calendar.time = date
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)
            val second = calendar.get(Calendar.SECOND)
            val newCal = getCalendarIso8601()
            newCal.set(year, month, day, hour, minute, second)
            return newCal.time
        }

        fun normaliseDateToUtc(date: Date): Date {
            // The reverse of utcDateToLocal: local wall-clock fields are re-read as UTC. For
            // example, 12:00 local in UTC+10 becomes 12:00 UTC.
            val calendar = getCalendarIso8601()
            calendar.time = date
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)
            val second = calendar.get(Calendar.SECOND)
            val newCal = getCalendarIso8601()
            newCal.timeZone = TimeZone.getTimeZone("UTC")
            newCal.set(year, month, day, hour, minute, second)
            return newCal.time
        }

        fun hideSoftKeyboard(activity: Activity) {
            val inputMethodManager = activity.getSystemService(
                    Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            // Only acts when the activity has a focused view, because hiding the keyboard needs
            // that view's window token.
            if (activity.currentFocus != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        activity.currentFocus!!.windowToken, 0)
            }
        }

        fun getDateValue(value: Any?): Double {
            // Widens Double, Long or Int to Double. Any other type, or null, gives 0.0.
            return when (value) {
                is Double -> value
                is Long -> value.toDouble()
                is Int -> value.toDouble()
                else -> 0.0
            }
        }

        fun getEquipment(id: String, equipment: ArrayList<Equipment>): Equipment? {
            // Returns the first match, or null when the id is absent.
            return equipment.find { it.id == id }
        }

        fun getCultivar(id: String, inCultivars: ArrayList<Cultivar>): Cultivar? {
            // Returns the first match, or null when the id is absent.
            return inCultivars.find { it.id == id }
        }

        /**
         * Searches every farm's paddocks and returns the first with that id. If ids repeat across
         * farms, the earliest farm in the list wins.
         */
        fun getPaddockIdPaddock(paddockId: String, farms: ArrayList<Farm>): Paddock? {
            for (farm in farms) {
                if (farm.paddocks.size > 0) {
                    for (paddock in farm.paddocks) {
                        if (paddock.id == paddockId) {
                            return paddock
                        }
                    }
                }
            }
            return null
        }

        /**
         * Same search as getPaddockIdPaddock, but returns the farm that owns the paddock.
         */
        fun getPaddockIdFarm(paddockId: String, farms: ArrayList<Farm>): Farm? {
            for (farm in farms) {
                if (farm.paddocks.size > 0) {
                    for (paddock in farm.paddocks) {
                        if (paddock.id == paddockId) {
                            return farm
                        }
                    }
                }
            }
            return null
        }

        /**
         * Returns the first farm holding a silo whose id equals the ticket's siloId.
         */
        fun getTicketFarm(ticket: Ticket, farms: ArrayList<Farm>): Farm? {
            for (farm in farms) {
                if (farm.silos.isNotEmpty()) {
                    for (silo in farm.silos) {
                        if (silo.id == ticket.siloId) {
                            return farm
                        }
                    }
                }
            }
            return null
        }

        /**
         * Searches only the given farm, typically one already found by getTicketFarm.
         */
        fun getTicketSilo(ticket: Ticket, farm: Farm): Silo? {
            for (silo in farm.silos) {
                if (silo.id == ticket.siloId) {
                    return silo
                }
            }
            return null
        }

        /**
         * Returns the farm owning the silo, first match wins.
         */
        fun getSiloIdFarm(siloId: String, farms: ArrayList<Farm>): Farm? {
            for (farm in farms) {
                if (farm.silos.size > 0) {
                    for (silo in farm.silos) {
                        if (silo.id == siloId) {
                            return farm
                        }
                    }
                }
            }
            return null
        }

        /**
         * Returns the silo itself from whichever farm holds it first.
         */
        fun getSiloIdSilo(siloId: String, farms: ArrayList<Farm>): Silo? {
            for (farm in farms) {
                if (farm.silos.size > 0) {
                    for (silo in farm.silos) {
                        if (silo.id == siloId) {
                            return silo
                        }
                    }
                }
            }
            return null
        }

        /**
         * For each farm listed on the ticket, adds the lower-cased name of each listed paddock in
         * the ticket's order. Ids with no matching paddock are skipped, so the result can be
         * shorter than the ticket's list.
         */
        fun getTicketPaddockNames(ticket: Ticket, farms: ArrayList<Farm>): ArrayList<String> {
            val names = arrayListOf<String>()
            for (ticketFarm in ticket.ticketFarms) {
                for (farm in farms) {
                    if (ticketFarm.id == farm.id) {
                        for (paddockId in ticketFarm.paddocks) {
                            for (paddock in farm.paddocks) {
                                if (paddockId == paddock.id) {
                                    names.add(paddock.name.lowercase())
                                    break
                                }
                            }
                        }
                    }
                }
            }
            return names
        }

        /**
         * Matches by tank id, so an equal-id tank on another farm object still counts.
         */
        fun getFuelTankFarm(fuelTank: FuelTank, farms: ArrayList<Farm>): Farm? {
            for (farm in farms) {
                if (farm.fuelTanks.size > 0) {
                    for (tank in farm.fuelTanks) {
                        if (tank.id == fuelTank.id) {
                            return farm
                        }
                    }
                }
            }
            return null
        }

        /**
         * Returns the first farm holding a tank whose id equals the ticket's fuelTankId.
         */
        fun getFuelTicketFarm(ticket: FuelTicket, farms: ArrayList<Farm>): Farm? {
            for (farm in farms) {
                if (farm.fuelTanks.size > 0) {
                    for (tank in farm.fuelTanks) {
                        if (tank.id == ticket.fuelTankId) {
                            return farm
                        }
                    }
                }
            }
            return null
        }

        /**
         * Searches only the given farm. The overload below searches every farm.
         */
        fun getTicketFuelTank(ticket: FuelTicket, farm: Farm): FuelTank? {
            for (tank in farm.fuelTanks) {
                if (tank.id == ticket.fuelTankId) {
                    return tank
                }
            }
            return null
        }

        /**
         * Returns the first matching tank across all farms.
         */
        fun getTicketFuelTank(ticket: FuelTicket, farms: ArrayList<Farm>): FuelTank? {
            for (farm in farms) {
                if (farm.fuelTanks.size > 0) {
                    for (tank in farm.fuelTanks) {
                        if (tank.id == ticket.fuelTankId) {
                            return tank
                        }
                    }
                }
            }
            return null
        }

        fun getFuelTankFromFarms(fuelTankId: String, farms: ArrayList<Farm>): FuelTank? {
            // An empty id returns null at once without scanning.
            if (fuelTankId.isNotEmpty()) {
                for (farm in farms) {
                    if (farm.fuelTanks.isNotEmpty()) {
                        val tank = farm.fuelTanks.find { (it.id == fuelTankId) }
                        if (tank != null) return tank
                    }
                }
            }
            return null
        }

        fun getFuelTicketEquipment(ticket: FuelTicket, equipment: ArrayList<Equipment>): Equipment? {
            // Returns the first equipment whose id matches the ticket's equipmentId.
            return equipment.find { it.id == ticket.equipmentId }
        }

        /**
         * Returns names in the ticket's order, unchanged in case, unlike the lower-cased paddock
         * names. Unmatched chemical ids are skipped.
         */
        fun getTicketChemicalNames(ticket: ChemicalTicket, chemicals: ArrayList<Chemical>): ArrayList<String> {
            val names = arrayListOf<String>()
            for (ticketChemical in ticket.chemicals) {
                for (chemical in chemicals) {
                    if (ticketChemical.id == chemical.id) {
                        names.add(chemical.name)
                        break
                    }
                }
            }
            return names
        }

        /**
         * Same pattern as the chemical names, over the ticket's fertilisers.
         */
        fun getTicketFertiliserNames(ticket: FertiliserTicket, fertilisers: ArrayList<Fertiliser>): ArrayList<String> {
            val names = arrayListOf<String>()
            for (ticketFertiliser in ticket.fertilisers) {
                for (fertiliser in fertilisers) {
                    if (ticketFertiliser.id == fertiliser.id) {
                        names.add(fertiliser.name)
                        break
                    }
                }
            }
            return names
        }

        /**
         * Returns the farm whose water storage sites include one with the given storage's id.
         */
        fun getWaterStorageFarm(waterStorage: WaterStorage, farms: ArrayList<Farm>): Farm? {
            for (farm in farms) {
                if (farm.waterStorageSites.size > 0) {
                    for (site in farm.waterStorageSites) {
                        if (site.id == waterStorage.id) {
                            return farm
                        }
                    }
                }
            }
            return null
        }

        /**
         * Returns the first site across all farms whose id equals the ticket's storageId.
         */
        fun getTicketWaterStorage(ticket: WaterTicket, farms: ArrayList<Farm>): WaterStorage? {
            for (farm in farms) {
                if (farm.waterStorageSites.size > 0) {
                    for (site in farm.waterStorageSites) {
                        if (site.id == ticket.storageId) {
                            return site
                        }
                    }
                }
            }
            return null
        }

        fun getShortDateTimeUTCString(date: Double): String {
            // 0.0 means no date and prints None. Any other value is seconds since the epoch,
            // scaled by 1000 for Date.
            if (date == 0.0) {
                return "None"
            }
            val dateFormat = SimpleDateFormat("d/M/yy, h:mm a",
                    Locale.getDefault())
            // This variant forces UTC. getShortDateTimeString prints the same pattern in the
            // device zone.
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            return dateFormat.format(Date((date * 1000).toLong()))
        }

        /**
         * Same pattern as the UTC variant but in the device time zone.
         */
        fun getShortDateTimeString(date: Double): String {
            if (date == 0.0) {
                return "None"
            }
            val dateFormat = SimpleDateFormat("d/M/yy, h:mm a",
                    Locale.getDefault())
            return dateFormat.format(Date((date * 1000).toLong()))
        }

        /**
         * Date only, in the device time zone.
         */
        fun getShortDateString(date: Double): String {
            if (date == 0.0) {
                return "None"
            }
            val dateFormat = SimpleDateFormat("d/M/yy",
                    Locale.getDefault())
            return dateFormat.format(Date((date * 1000).toLong()))
        }

        fun getDateTimeZoneString(date: Double): String {
            if (date == 0.0) {
                return "None"
            }
            // z appends the device time-zone name.
            val dateFormat = SimpleDateFormat("d MMM yyyy 'at' h:mm a z",
                    Locale.getDefault())
            return dateFormat.format(Date((date * 1000).toLong()))
        }

        /**
         * Prints time only, in UTC.
         */
        fun getTimeUTCString(date: Double): String {
            if (date == 0.0) {
                return "None"
            }
            val timeFormat = SimpleDateFormat("h:mm a", Locale.getDefault())
            timeFormat.timeZone = TimeZone.getTimeZone("UTC")
            return timeFormat.format(Date((date * 1000).toLong()))
        }

        fun stringDateToString(isoDate: String): String {

            // Expects yyyy-MM-dd text and prints it as day, full month name and year in the device
            // locale.
            val dateFormat = SimpleDateFormat("d MMMM yyyy", Locale.getDefault())
            val date = Calendar.getInstance()
            val ymd = isoDate.split("-")
            if (ymd.size == 3) {
                // The month is decremented because Calendar months start at zero. For example,
                // 2024-03-05 sets month index 2, which is March.
                date.set(ymd[0].toInt(), ymd[1].toInt() - 1, ymd[2].toInt())
            } else {
                // Input that does not split into exactly three parts falls back to the epoch day.
                date.set(1970, 0, 1)
            }
            return dateFormat.format(date.time)
        }

        /**
         * Returns milliseconds, unlike the display helpers above that take seconds. Input that
         * does not split into three parts gives 0.0.
         */
        fun stringDateToDouble(isoDate: String): Double {

            val date = Calendar.getInstance()
            val ymd = isoDate.split("-")
            if (ymd.size == 3) {
                date.set(ymd[0].toInt(), ymd[1].toInt() - 1, ymd[2].toInt())
                return date.time.time.toDouble()
            }
            return 0.0
        }

        // Formats a millisecond date value as a yyyy-MM-dd string.
        fun doubleToStringDate(date: Double): String {
            // Formats in the device time zone, the same zone stringDateToDouble builds in, so a
            // value from it comes back as the same day.
            return SimpleDateFormat("yyyy-MM-dd",
                    Locale.getDefault()).format(Date(date.toLong()))
        }


        /**
         * One-shot hand-off slot. setItemToOpenId stores an id, and getItemToOpenId returns it
         * once and clears it.
         */
        internal var itemToOpenId = ""

        fun setItemToOpenId(id: String) {
            itemToOpenId = id
        }

        fun getItemToOpenId(): String {
            val id = itemToOpenId
            // Clearing on read means a second call returns an empty string until a new id is set.
            itemToOpenId = ""
            return id
        }

        /**
         * Owners never see it, and neither do users with no assigned farms. Everyone else sees it
         * only when the product is an enterprise tier.
         */
        fun showYourFarmsAvailable(user: FsUser): Boolean {
            if (user.permissions() == FsUserPermissions.Owner) {
                return false
            }
            if (user.assignedFarms.isEmpty()) {
                return false
            }
            return enterpriseAvailable()
        }

        fun generateBarcode(string: String): Bitmap? {
            if (string.isNotEmpty()) {
                if (string.toDoubleOrNull() != null) {
                    // Eight characters use EAN-8, 12 or 13 use EAN-13, and other numeric lengths
                    // use Code 128. Every bitmap is 400 by 100 pixels.
                    return when (string.length) {
                        8 -> BarcodeEncoder().encodeBitmap(string, BarcodeFormat.EAN_8, 400, 100)
                        12, 13 -> BarcodeEncoder().encodeBitmap(string, BarcodeFormat.EAN_13, 400, 100)
                        else -> BarcodeEncoder().encodeBitmap(string, BarcodeFormat.CODE_128, 400, 100)
                    }
                }
                // Non-numeric text always uses Code 128. Empty input skips encoding and returns
                // null.
                return BarcodeEncoder().encodeBitmap(string, BarcodeFormat.CODE_128, 400, 100)
            }
            return null
        }

        // Basic colour array to be used for charts.
        val chartColours = arrayListOf(R.color.chart1, R.color.chart2, R.color.chart3,
                R.color.chart4, R.color.chart5, R.color.chart6, R.color.chart7, R.color.chart8,
                R.color.chart9, R.color.chart10, R.color.chart11, R.color.chart12)

        /**
         * Lists the folder built from subscription id, origin and record id, then deletes each
         * file in it. listAll's prefixes are not visited, so files in nested folders remain, and
         * the delete results are not observed.
         */
        fun deleteStorageFolder(origin: FirebaseStorageOrigin, recordId: String) {
            val storage = FirebaseStorage.getInstance()
            val folderRef: StorageReference = storage.reference.child("/" + subscription.id +  "/" + origin.databaseString() + "/" + recordId)
            folderRef.listAll()
                .addOnSuccessListener { listResult ->
                    for (fileRef in listResult.items) {
                        fileRef.delete()
                    }
                }
        }

        /**
         * Shared cultivar cache, empty until assigned.
         */
        var cultivars: ArrayList<Cultivar> = arrayListOf()

        /**
         * Shared equipment cache, empty until assigned.
         */
        var equipment: ArrayList<Equipment> = arrayListOf()
    }
}
