/*
 * Wraps a Context with helpers for config rows in CommonDatabase, device identity, the selected
 * vehicle, GPS encoding and assorted platform checks, plus top-level functions that start
 * services. Config rows are found by environment, scope and key. The environment itself comes from
 * the ALL/COMMON row and defaults to "production", so most accessors resolve it before their own
 * lookup. The device IMEI is resolved through TNUserManager and kept in the companion's
 * cachedImei, which all instances share. The vehicle selection is kept in step between
 * TNUserManager and four COMMON rows, and several device and service calls branch on
 * UlmoUtils.isRunningOnUlmoPro and the API level.
 */
package com.galritro.apac.common.device

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.hardware.Camera
import android.net.ConnectivityManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.speech.tts.TextToSpeech
import android.telephony.TelephonyManager
import android.widget.DatePicker
import android.widget.TimePicker

import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData

import au.net.transtech.cbor.model.ArrayItem
import au.net.transtech.cbor.model.HalfFloatItem
import au.net.transtech.cbor.model.NumberItem

import com.galritro.apac.common.R
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.db.model.Config
import com.galritro.apac.common.gps.GpsData
import com.galritro.apac.common.ivu.IVUMessage
import com.galritro.apac.common.net.CommsConstants
import com.galritro.apac.common.ulmopro.UlmoUtils
import com.galritro.apac.common.vehicle.Vehicle

import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Random
import java.util.TimeZone

import net.danlew.android.joda.JodaTimeAndroid

import org.joda.time.DateTime
import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

/**
 * Holds no config values of its own: each accessor queries the database again, so a value written
 * by setConfig is what the next read sees. The only instance state is the speech engine reference.
 */
class Utils(val context: Context) {

    /**
     * Set by requestTextToSpeech or setTextToSpeechSystem and shut down by closeTextToSpeech; each
     * Utils instance has its own reference.
     */
    private var textToSpeechSystem: TextToSpeech? = null

    /**
     * Only its existence is checked, by firstInstallFlagExists; nothing here creates or reads the
     * file.
     */
    private val firstInstallFilePath = "/sdcard/first_install"

    /**
     * imageSize stores and returns these constant names as strings, so a stored value must match a
     * name exactly to map back with valueOf.
     */
    enum class IMAGE_SIZE {
        SMALL,
        MEDIUM,
        LARGE,
        XLARGE;

        /**
         * Works on the argument, not on the constant it is called on: MEDIUM.getDimensions(LARGE)
         * returns 1024 and 768. Each pair has a 4:3 ratio, with the larger value first.
         */
        fun getDimensions(size: IMAGE_SIZE): IntArray =
                when (size) {
                    SMALL -> intArrayOf(320, 240)
                    MEDIUM -> intArrayOf(640, 480)
                    LARGE -> intArrayOf(1024, 768)
                    XLARGE -> intArrayOf(1280, 960)
                    else -> intArrayOf(320, 240)
                }
    }

    /**
     * insert config into db
     */
    @JvmOverloads
    fun setConfig(
            companyId: Long? = 0,
            userId: Long? = 0,
            environment: String? = null,
            key: String,
            value: String,
            scope: String,
            source: String? = "USER"
                  ) {
        // A null environment falls back to the current environment(). The row is matched by
        // environment, scope and key only, so an existing row keeps its companyId, userId and
        // source and gets just the new value and an update time. Only a new row takes those
        // arguments.
        val db = CommonDatabase.get(context)
        val env = environment ?: environment()

        // Joda needs its Android time zone data loaded before DateTime.now() is used for the
        // timestamps below.
        JodaTimeAndroid.init(context)
        val config = db.configDao().findConfig(env, scope, key)

        if (config != null) {
            Timber.d("Updating existing common config: Env: $env | Key: $key | CurrentValue: ${config.value} with new value: $value")
            db.configDao().setString(config.id, value, DateTime.now().toString())
        } else {
            val newConfig = Config()
            // A null argument leaves the Config default in place rather than writing null.
            if (companyId != null) newConfig.companyId = companyId
            if (userId != null) newConfig.userId = userId
            newConfig.environment = env
            newConfig.scope = scope
            newConfig.key = key
            newConfig.value = value
            newConfig.source = source
            newConfig.createdAt = DateTime.now().toString()

            Timber.d("Creating new common config: Env: $env | Key: $key | Value: $value")
            db.configDao().add(newConfig)
        }
    }

    /**
     * get environment where configs data store
     */
    fun environment(): String = CommonDatabase.get(context).configDao().findConfig("ALL", "COMMON", "environment")?.value
            ?: "production"

    /**
     * company slug
     */
    fun companySlug(): String =
            CommonDatabase.get(context).configDao().findConfig(environment(), "COMMON", "company.slug")?.value
                    ?: "transtech"

    /**
     * company id
     */
    fun companyId(): Long? =
            CommonDatabase.get(context).configDao().findConfig(environment(), "COMMON", "company.id")?.value?.toLong()

    /**
     * company key
     */
    fun companyKey(): String? =
            CommonDatabase.get(context).configDao().findConfig(environment(), "COMMON", "company.key")?.value

    /**
     * Observers follow the company.key row of the environment resolved at call time; a later
     * environment change does not move an existing LiveData to the other environment.
     */
    fun companyKeyLiveData(): LiveData<Config?> =
            CommonDatabase.get(context).configDao().findConfigLiveData(environment(), "COMMON", "company.key")

    /**
     * device id
     */
    fun deviceId(): Long? =
            CommonDatabase.get(context).configDao().findConfig(environment(), "COMMON", "device.id")?.value?.toLong()
    /**
     * gets this device's serial number. May require permissions
     */
    fun deviceSerialNo(): String {
        // android.os.SystemProperties is a hidden platform class reached through reflection; a
        // failed lookup or invoke throws to the caller.
        val systemProperties = Class.forName("android.os.SystemProperties")
        val get = systemProperties.getMethod("get", String::class.java)

        // get is static, so the Class object passed as receiver is ignored. The properties are
        // tried in order and the first non-empty value wins; an empty string is treated as an
        // unset property.
        var serialNo = get.invoke(systemProperties, "gsm.sn1") as String
        if (serialNo == "")
            serialNo = get.invoke(systemProperties, "ril.serialnumber") as String
        if (serialNo == "")
            serialNo = get.invoke(systemProperties, "ro.serialno") as String
        if (serialNo == "")
            serialNo = get.invoke(systemProperties, "sys.serialnumber") as String
        // Build.getSerial is only tried from O, where it was added, up to P. It can throw
        // SecurityException without READ_PHONE_STATE, and that propagates to the caller.
        if (serialNo.isBlank() && Build.VERSION.SDK_INT in Build.VERSION_CODES.O..Build.VERSION_CODES.P)
            serialNo = Build.getSerial().trim()
        // Build.SERIAL is the last resort; deviceImei treats a blank result or the literal
        // "unknown" as having no serial.
        if (serialNo.isBlank())
            serialNo = Build.SERIAL
        return serialNo
    }

    /**
     * Reports only whether something exists at firstInstallFilePath, whatever its type or
     * contents.
     */
    fun firstInstallFlagExists() = File(firstInstallFilePath).exists()

    /**
     * get IMEI(App's internal Device Id) for a device.<br></br>
     * Returns the cached value if available, otherwise the internal device id.
     * If that is blank, the IMEI is read from the TelephonyManager (with a checksum digit
     * appended when shorter than 15 digits), or "SN_" plus the serial number on devices
     * without telephony, and passed on to the internal device id.<br></br>
     * Requires android.permission.READ_PHONE_STATE requestedPermission on SDK <=
     * 28, returns null without it.
     */
    fun deviceImei(): String? {
        // cachedImei lives in the companion, so once any instance has a non-blank value, every
        // instance returns it without touching the database or TNUserManager.
        if (!cachedImei.isNullOrBlank())
            return cachedImei

        val db = CommonDatabase.get(context)
        val env = environment()
        val imeiConfig = db.configDao().findConfig(env, "COMMON", "device.imei")
        cachedImei = imeiConfig?.value
        cachedImei = TNUserManager.getInternalDeviceId(context, null, false)
        // The hardware identity is read and handed to TNUserManager only when the internal id is
        // blank.
        if (cachedImei.isNullOrBlank()) {
            cachedImei = try {
                val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // check if security permission is granted, if not granted return null
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED &&
                        Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    // This returns from deviceImei itself instead of yielding a value for
                    // cachedImei. The cache stays blank, so the next call tries again, for example
                    // after the permission is granted.
                    return null
                }
                // above api 28 the IMEI cannot be read, so use the internal device id
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
                    TNUserManager.getInternalDeviceId(context)
                else {
                    // From O on, the IMEI of slot 0 is read; older releases use the deprecated
                    // deviceId.
                    var imei: String? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        manager.getImei(0)
                    else
                        manager.deviceId
                    if (imei == null) {
                        // A device with the telephony feature that reports no IMEI yields null and
                        // nothing is cached. Only devices without telephony fall back to the
                        // serial number, and a blank or "unknown" serial leaves imei null when it
                        // is passed on.
                        if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
                            return null
                        val serialNo = deviceSerialNo()
                        if (serialNo.isNotBlank() && serialNo != "unknown")
                            imei = "SN_$serialNo"
                    } else if (imei.length < 15) {
                        // A 14-digit value gets its check digit appended, so 49015420323751
                        // becomes 490154203237518. The input needs at least 14 characters; a
                        // shorter one throws inside getCheckSumDigitIMEI and ends in the catch
                        // below.
                        imei = "$imei${getCheckSumDigitIMEI(imei)}"
                    }
                    TNUserManager.getInternalDeviceId(context, imei)
                }
            } catch (e: Exception) {
                // Any exception, including a SecurityException from the IMEI or serial reads, ends
                // here. The error is logged, TNUserManager supplies the id without an IMEI, and
                // that result is cached like any other.
                Timber.e(e, "Failed to resolve device id due to security requestedPermission exception.")
                TNUserManager.getInternalDeviceId(context)
            }
        }
        return cachedImei
    }

    /**
     * calculate checksum digit for a 14 digit `imei`
     */
    fun getCheckSumDigitIMEI(imei: String): Int {
        // Computes a Luhn check digit over the first 14 characters. Digits at even indices are
        // added as they are, and digits at odd indices are doubled first. For 49015420323751 the
        // plain digits sum to 22 and the doubled ones to 30, giving 52 and a check digit of 8.
        // Characters after index 13 are ignored.
        var sum = 0
        var evenNumber: Int
        var oddNumber: Int
        for (i in 0..13) {
            if (i % 2 == 0) {
                oddNumber = imei[i] - '0'
                sum += oddNumber
            } else {
                evenNumber = imei[i] - '0'
                evenNumber *= 2
                // A digit 7 doubles to 14, which becomes 14 - 10 + 1 = 5; the largest case, 18,
                // becomes 9.
                if (evenNumber > 9) {
                    // add up the two digits of the doubled value
                    evenNumber = evenNumber - 10 + evenNumber / 10
                }
                sum += evenNumber

            }
        }
        // The digit is the distance up to the next multiple of ten: 52 rounds up to 60, giving 8,
        // while a sum of 50 gives 0.
        return (if (sum % 10 == 0) sum else (sum / 10 + 1) * 10) - sum
    }

    /**
     * get the application package name
     */
    fun applicationPackage(): String {
        // Reading through applicationContext gives the same package name whichever component
        // context the instance was built with.
        val application = context.applicationContext
        return application.packageName
    }

    /**
     * get the application name from the last part of the package name
     */
    @JvmOverloads
    fun applicationName(packageName: String? = null): String {
        val thisPackageName = packageName ?: applicationPackage()
        // Keeps the text after the last dot and upper-cases it, so "com.example.driverapp" gives
        // "DRIVERAPP". A name without a dot is just upper-cased, and a trailing dot gives an empty
        // string.
        return if (thisPackageName.indexOf('.') != -1) {
            thisPackageName.substring(thisPackageName.lastIndexOf('.') + 1).uppercase()
        } else {
            thisPackageName.uppercase()
        }
    }

    /**
     * get the application name, using the given display name for third party packages
     */
    fun applicationName(packageName: String? = null, thirdPartyPackages: List<Pair<String, String>> = emptyList()): String {

        // Pairs are (display name, package name) and are matched on the package: with
        // ("Navigator", "com.example.nav"), the package "com.example.nav" returns "Navigator". The
        // first matching pair wins. Any other package goes to the dot-based overload, and null
        // there means this app's own package.
        val thirdPartyPackageNames = thirdPartyPackages.map { it.second }
        if (thirdPartyPackageNames.contains(packageName)) {
            for (pair in thirdPartyPackages) {
                if (pair.second == packageName) {
                    return pair.first
                }
            }
        }

        return applicationName(packageName)
    }

    /**
     * get the device model
     */
    fun deviceModel(): String {
        // Only when the lower-case model equals BRAND_NEXUS7 is the lower-case product appended
        // after a space, giving strings shaped like MODEL_NEXUS7_3G and MODEL_NEXUS7_WIFI. Every
        // other model is returned lower-cased as is.
        var model = Build.MODEL.lowercase()
        if (model == BRAND_NEXUS7)
            model = model + " " + Build.PRODUCT.lowercase()

        return model
    }

    /**
     * get the device product
     */
    fun deviceProduct(): String {
        return Build.PRODUCT.lowercase()
    }

    /**
     * gets IVUID for a device.
     */
    fun getIVUId(): String? {
        // When UlmoUtils.isRunningOnUlmoPro is true, the value comes from UlmoUtils and the
        // provider is never queried.
        if (UlmoUtils.isRunningOnUlmoPro(context))
            return UlmoUtils.ivuId(context, environment())
        // The environment is passed as selectionArgs with a null selection, so how it filters rows
        // is left to the configs provider.
        val whereArgs = arrayOf(environment())

        val cursor = context.contentResolver.query(
                Uri.parse("content://com.galritro.apac.shell.configs.provider/configs/iap"),
                null,
                null,
                whereArgs,
                null)

        var ivuId: String? = null

        try {
            // A null cursor and an empty one both leave the result null.
            if (cursor != null && cursor.count != 0) {
                // A missing "key" or "value" column gives index -1; the read below then throws,
                // and the error is only logged.
                val keyColumnIndex = cursor.getColumnIndex("key")
                val valueColumnIndex = cursor.getColumnIndex("value")
                // Every row is scanned, and a later "ivu.id" row overwrites an earlier one, so the
                // last match wins.
                while (cursor.moveToNext()) {
                    val key = cursor.getString(keyColumnIndex)
                    if (key == "ivu.id")
                        ivuId = cursor.getString(valueColumnIndex)

                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        } finally {
            // Closing in finally releases the cursor on the empty, normal and exception paths
            // alike.
            cursor?.close()
        }
        return ivuId
    }

    /**
     * gets PAN enabled state for a device.
     */
    fun getPanEnabled(): Boolean {
        if (UlmoUtils.isRunningOnUlmoPro(context))
            return UlmoUtils.isPanEnabled(context, environment())
        val cursor = context.contentResolver.query(
                Uri.parse("content://com.galritro.apac.shell.configs.provider/configs/iap"),
                null,
                null,
                arrayOf(environment()),
                null)

        // Stays false unless a "pan.enabled" row is read. toBoolean counts only "true", in any
        // letter case, as enabled.
        var panEnabled = false

        try {
            if (cursor != null && cursor.count != 0) {
                val keyColumnIndex = cursor.getColumnIndex("key")
                val valueColumnIndex = cursor.getColumnIndex("value")
                while (cursor.moveToNext()) {
                    val key = cursor.getString(keyColumnIndex)
                    if (key == "pan.enabled")
                        // A null value fails the non-null assertion; the catch below logs it, and
                        // the result keeps whatever it held at that point.
                        panEnabled = cursor.getString(valueColumnIndex)!!.toBoolean()

                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        } finally {
            cursor?.close()
        }
        return panEnabled
    }

    fun restartApp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q on, the launch intent's component goes through makeRestartActivityTask, which
            // clears the task and starts it again at its root. A package without a launch intent
            // fails the non-null assertion.
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            val activityIntent = Intent.makeRestartActivityTask(intent.component)
            context.startActivity(activityIntent)
            // The activity start is requested before the process ends with status 0; exit does not
            // return, so no code after it runs.
            Runtime.getRuntime().exit(0)
        } else {
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            // Before Q, the launch intent gets NEW_TASK and CLEAR_TASK to clear the existing task
            // and start a new one. If it is null, the flags are skipped and null is passed to
            // startActivity.
            launchIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(launchIntent)
            Runtime.getRuntime().exit(0)
        }
    }

    fun relaunchApp(intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val restartIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            // makeMainActivity builds a MAIN/LAUNCHER intent for the launch component, and the
            // caller's extras are copied onto it. Unlike restartApp, the process keeps running and
            // no task-clearing flags are set.
            val activityIntent = Intent.makeMainActivity(restartIntent.component)
            activityIntent.putExtras(intent)
            context.startActivity(activityIntent)
        } else {
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            // The pre-Q path copies the extras straight onto the launch intent instead.
            launchIntent?.putExtras(intent)
            context.startActivity(launchIntent)
        }
    }

    /**
     * JSON list of registration states
     */
    fun registrationStates(): String? =
            CommonDatabase.get(context).configDao().findConfig(environment(), "COMMON", "states")?.value

    /**
     * selected vehicle
     */
    fun vehicle(): Vehicle? {
        // The four values are read separately. Registration and state may come from the declared.*
        // rows, so the result can pair a declared registration with the selected id and name.
        val id = vehicleId()
        val name = vehicleName()
        val registration = vehicleRegistration()
        val state = vehicleState()

        // Any missing part gives null, and a non-numeric vehicle.id throws NumberFormatException
        // from toLong.
        return if (id != null && name != null && registration != null && state != null)
            Vehicle(id.toLong(), name, registration, state) else null
    }

    fun setVehicleIfSetByUser() {
        // 1. if device config not set, take the vehicle selected in settings
        // 2. if device config source is USER, set the settings value when it is different
        //    or reset the device config when no vehicle is selected in settings
        // 3. otherwise reset the vehicle selected in settings
        val configVehicleIdValue = vehicleIdConfig()

        val vehicle = TNUserManager.getSelectedVehicle(context)
        if (configVehicleIdValue == null) {
            if (vehicle != null) {
                setVehicleInDB(vehicle)
            }
        } else if (configVehicleIdValue.source == "USER") {
            // For example, if settings hold vehicle 12 and the USER row holds 7, the four rows are
            // written for 12; if they match, nothing is written. A null row value fails the
            // non-null assertion.
            if (vehicle != null && vehicle.id != configVehicleIdValue.value!!.toLong())
                setVehicleInDB(vehicle)
            else if (vehicle == null) {
                resetVehicleInDB()
            }
        } else {
            // Rows written by any other source take precedence: the settings selection is cleared
            // and the database rows stay.
            TNUserManager.resetSelectedVehicle(context)
        }
    }

    private fun resetVehicleInDB() {
        val db = CommonDatabase.get(context)
        val env = environment()
        // Each of the four rows written by setVehicleInDB is deleted, for the current environment
        // only; rows in other environments remain.
        db.configDao().delete(env, "COMMON", "vehicle.id")
        db.configDao().delete(env, "COMMON", "vehicle.registration")
        db.configDao().delete(env, "COMMON", "vehicle.state")
        db.configDao().delete(env, "COMMON", "vehicle.name")
    }

    private fun setVehicleInDB(vehicle: Vehicle) {
        val db = CommonDatabase.get(context)
        val env = environment()
        // The four rows are added in one call and always marked with source USER, which
        // setVehicleIfSetByUser checks later. Unlike setConfig, no companyId, userId or createdAt
        // is set.
        db.configDao().add(arrayListOf(Config().apply {
            environment = env
            key = "vehicle.id"
            value = vehicle.id.toString()
            scope = "COMMON"
            source = "USER"
        }, Config().apply {
            environment = env
            key = "vehicle.registration"
            value = vehicle.registration
            scope = "COMMON"
            source = "USER"
        }, Config().apply {
            environment = env
            key = "vehicle.state"
            value = vehicle.registrationState
            scope = "COMMON"
            source = "USER"
        }, Config().apply {
            environment = env
            key = "vehicle.name"
            value = vehicle.name
            scope = "COMMON"
            source = "USER"
        }))
    }

    /**
     * Selected vehicle id
     */
    fun vehicleId(): String? =
            CommonDatabase.get(context).configDao().findConfig(environment(), "COMMON", "vehicle.id")?.value

    /**
     * Selected vehicle registration config
     */
    fun vehicleRegistrationConfig(): Config? =
            CommonDatabase.get(context).configDao().findConfig(environment(), "COMMON", "vehicle.registration")

    /**
     * Selected vehicle id config
     */
    fun vehicleIdConfig(): Config? =
            CommonDatabase.get(context).configDao().findConfig(environment(), "COMMON", "vehicle.id")

    /**
     * Selected vehicle registration
     */
    fun vehicleRegistration(): String? {
        // A declared.registration row takes precedence; vehicle.registration is read only when it
        // is absent.
        val db = CommonDatabase.get(context)
        val env = environment()
        val registrationConfig = db.configDao().findConfig(env, "COMMON", "declared.registration")
                ?: db.configDao().findConfig(env, "COMMON", "vehicle.registration")
        return registrationConfig?.value
    }

    /**
     * Selected vehicle registration state
     */
    fun vehicleState(): String? {
        // The state follows the same order: declared.state first, then vehicle.state.
        val db = CommonDatabase.get(context)
        val env = environment()
        val stateConfig = db.configDao().findConfig(env, "COMMON", "declared.state")
                ?: db.configDao().findConfig(env, "COMMON", "vehicle.state")
        return stateConfig?.value
    }

    /**
     * Selected vehicle name
     */
    fun vehicleName(): String? =
            CommonDatabase.get(context).configDao().findConfig(environment(), "COMMON", "vehicle.name")?.value

    /**
     * JSON list of all declared vehicle available to select
     */
    @Throws(JSONException::class)
    fun vehicleTypes(): JSONObject {
        // A stored value must be a JSON object string; a malformed one throws JSONException to the
        // caller rather than falling back to the default.
        val typesJson = CommonDatabase.get(context).configDao().findConfig(environment(), "COMMON", "vehicle.types")?.value
        // Without a stored row, the built-in default maps each category name to an array of types.
        // Each type has a name, an abbr, a numeric id, an axles array and speedLimit as a string;
        // crane entries add tmc, and two categories are empty arrays.
        return if (typesJson != null)
            JSONObject(typesJson)
        else
            JSONObject("{\"Truck\": [{\"name\": \"Rigid Truck\",\"abbr\": \"Rigid Truck\",\"id\": 1,\"axles\":[3,4,5,6],\"speedLimit\": \"100\"},{\"name\": \"Prime Mover\",\"abbr\": \"Prime Mover\",\"id\": 2,\"axles\":[0],\"speedLimit\": \"100\"},{\"name\": \"Semi Trailer\",\"abbr\": \"Semi Trailer\",\"id\": 3,\"axles\":[4,5,6,7,8],\"speedLimit\": \"100\"},{\"name\": \"Semi Trailer (Quad Axle Trailer)\",\"abbr\": \"Semi Trailer (Quad)\",\"id\": 4,\"axles\":[7],\"speedLimit\": \"100\"},{\"name\": \"B Double\",\"abbr\": \"B Double\",\"id\": 5,\"axles\":[4,5,6,7,8,9,10],\"speedLimit\": \"100\"},{\"name\": \"B Double (Quad Axle Trailer)\",\"abbr\": \"B Double (Quad)\",\"id\": 6,\"axles\":[10,11,12],\"speedLimit\": \"100\"},{\"name\": \"B Triple\",\"abbr\": \"B Triple\",\"id\": 7,\"axles\":[7,8,9,10,11,12,13,14,15],\"speedLimit\": \"90\"},{\"name\": \"AB Triple\",\"abbr\": \"AB Triple\",\"id\": 8,\"axles\":[10,11,12,13,14,15,16,17],\"speedLimit\": \"90\"},{\"name\": \"Road Train Double\",\"abbr\": \"RT Double\",\"id\": 9,\"axles\":[9,10,11,12,13],\"speedLimit\": \"90\"},{\"name\": \"Road Train Triple\",\"abbr\": \"RT Triple\",\"id\": 10,\"axles\":[12,13,14,15,16,17,18,19,20],\"speedLimit\": \"90\"},{\"name\": \"Road Train Quad\",\"abbr\": \"RT Quad\",\"id\": 11,\"axles\":[17,18,19,20,21,22,23],\"speedLimit\": \"90\"},{\"name\": \"PBS A Double\",\"abbr\": \"PBS A Double\",\"id\": 12,\"axles\":[9,10,11,12,13],\"speedLimit\": \"90\"},{\"name\": \"Long AB Triple\",\"abbr\": \"Long AB Triple\",\"id\": 13,\"axles\":[11,12,13,14,15,16],\"speedLimit\": \"90\"},{\"name\": \"BAB Quad\",\"abbr\": \"BAB Quad\",\"id\": 14,\"axles\":[13,14,15,16,17,18,19],\"speedLimit\": \"90\"},{\"name\": \"AAB Quad\",\"abbr\": \"AAB Quad\",\"id\": 15,\"axles\":[15,16,17,18,19,20,21,22],\"speedLimit\": \"90\"},{\"name\": \"ABB Quad\",\"abbr\": \"ABB Quad\",\"id\": 16,\"axles\":[17,18,19,20],\"speedLimit\": \"90\"},{\"name\": \"PBS Quad Dog\",\"abbr\": \"PBS Quad Dog\",\"id\": 17,\"axles\":[7,8],\"speedLimit\": \"100\"},{\"name\": \"PBS Quin Dog\",\"abbr\": \"PBS Quin Dog\",\"id\": 18,\"axles\":[8,9],\"speedLimit\": \"100\"},{\"name\": \"PBS Hex Dog\",\"abbr\": \"PBS Hex Dog\",\"id\": 19,\"axles\":[9,10],\"speedLimit\": \"100\"},{\"name\": \"PBS Tri Dog\",\"abbr\": \"PBS Tri Dog\",\"id\": 20,\"axles\":[6,7],\"speedLimit\": \"100\"},{\"name\": \"PBS AB Double\",\"abbr\": \"PBS AB Double\",\"id\": 21,\"axles\":[7],\"speedLimit\": \"100\"},{\"name\": \"PBS Bus\",\"abbr\": \"PBS Bus\",\"id\": 22,\"axles\":[2,3],\"speedLimit\": \"100\"},{\"name\": \"42m Triple Road Train\",\"abbr\": \"42m Triple RT\",\"id\": 23,\"axles\":[19],\"speedLimit\": \"90\"},{\"name\": \"39.5m BA Triple Road Train\",\"abbr\": \"39.5m BA Triple RT\",\"id\": 24,\"axles\":[14],\"speedLimit\": \"90\"},{\"name\": \"60m Quad Road Train\",\"abbr\": \"60m Quad RT\",\"id\": 25,\"axles\":[25,26],\"speedLimit\": \"90\"},{\"name\": \"36m Oversize Road Train\",\"abbr\": \"36m Oversize RT\",\"id\": 26,\"axles\":[15],\"speedLimit\": \"90\"},{\"name\": \"Over Size Over Mass Low Loader\",\"abbr\": \"Over Size Over Mass Low Loader\",\"id\": 33,\"axles\":[7,9],\"speedLimit\": \"100\"},{\"name\": \"PBS B Quad\",\"abbr\": \"PBS B Quad\",\"id\": 34,\"axles\":[7,8,9,10,11,12,13,14,15,16,17,18,19,20],\"speedLimit\": \"100\"},{\"name\": \"Truck and B Double\",\"abbr\": \"Truck and B Double\",\"id\": 35,\"axles\":[6,7,8,9,10,11,12,13,14,15],\"speedLimit\": \"100\"}],\"NSW Crane\": [{\"name\": \"Level 1\",\"abbr\": \"Level 1\",\"id\": 401,\"axles\":[],\"tmc\": 1,\"speedLimit\": \"80\"},{\"name\": \"Level 2\",\"abbr\": \"Level 2\",\"id\": 402,\"axles\":[],\"tmc\": 2,\"speedLimit\": \"80\"},{\"name\": \"Level 3\",\"abbr\": \"Level 3\",\"id\": 403,\"axles\":[],\"tmc\": 3,\"speedLimit\": \"80\"},{\"name\": \"Level 4\",\"abbr\": \"Level 4\",\"id\": 404,\"axles\":[],\"tmc\": 4,\"speedLimit\": \"80\"},{\"name\": \"Level 4 (12 tonne)\",\"abbr\": \"Level 4 - 12t\",\"id\": 405,\"axles\":[],\"tmc\": 5,\"speedLimit\": \"80\"}],\"QLD Crane\": [{\"name\": \"Class 1\",\"abbr\": \"Class 1\",\"id\": 601,\"axles\":[],\"tmc\": 6,\"speedLimit\": \"80\"},{\"name\": \"Class 2\",\"abbr\": \"Class 2\",\"id\": 602,\"axles\":[],\"tmc\": 7,\"speedLimit\": \"80\"}],\"Car\": [],\"Light Commercial\": []}")

    }

    /**
     * @return value of image quality, 65 when not configured.
     */
    fun imageQuality(scope: String): Int = CommonDatabase.get(context).configDao().findConfig(environment(), scope, "image.quality")?.value?.toInt()
            ?: 65

    /**
     * @return String value of image size
     */
    fun imageSize(scope: String): String =
            CommonDatabase.get(context).configDao().findConfig(environment(), scope, "image.size")?.value
                    ?: IMAGE_SIZE.MEDIUM.name

    /**
     * Only a stored "true", in any letter case, enables it; a missing row or any other text gives
     * false.
     */
    fun isDataPackEnabled(): Boolean =
            CommonDatabase.get(context).configDao().findConfig(environment(), "COMMON", "datapack.enabled")?.value?.toBoolean()
                    ?: false

    /**
     * returns whether this device has a configured WiFi_SSID, ie does this device have a WiFi pattern defined.
     */
    fun isWiFiConfigured(): Boolean {
        val wiFiPatterns = CommonDatabase.get(context).configDao().findConfig(environment(), "COMMON", "wifi.ids")?.value
        // An empty string and the exact text "[]" both count as not configured; any other
        // non-empty value, including "[ ]" with a space, counts as configured.
        return wiFiPatterns?.isNotEmpty() == true && wiFiPatterns != "[]"
    }

    /**
     * returns whether this app is in dev mode
     */
    fun isDevMode(): Boolean = environment() in listOf("qa", "test", "staging")

    /**
     * get country name where configs data store
     */
    fun countryName(): String? = CommonDatabase.get(context).configDao().findConfig(environment(), "COMMON", "country.name")?.value

    /**
     * get country code where configs data store
     */
    fun countryCode(): String =
            CommonDatabase.get(context).configDao().findConfig(environment(), "COMMON", "country.code")?.value
                    ?: "AU"

    /**
     * checks if connected to wifi network
     */
    private fun isWifiConnected(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Uses the per-type getNetworkInfo(TYPE_WIFI) query; a null result counts as not
        // connected.
        val networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        return networkInfo != null && networkInfo.isConnected
    }

    /**
     * checks if connected to  network
     * @param isUpdateOnCellEnabled -  determines whether allow update is available only on wifi or cellular data
     */
    fun isConnectedToNetwork(isUpdateOnCellEnabled: Boolean): Boolean {
        // With isUpdateOnCellEnabled true, this returns true without checking any connection; with
        // false, it reflects Wi-Fi alone.
        return isWifiConnected() || isUpdateOnCellEnabled
    }

    /**
     * convert from a GPS reading to JSON
     */
    @Throws(JSONException::class)
    fun toJsonGps(gps: GpsData?): JSONObject {
        val gpsJson = JSONObject()
        // A missing, invalid or location-less reading still produces every key, filled with nulls
        // and the sentinels Spd -1, NSat 0 and HDOP 99, so the object always has the same keys.
        if (gps == null || !gps.isValid || gps.location == null) {
            gpsJson.put("At", JSONObject.NULL)
            gpsJson.put("Lat", JSONObject.NULL)
            gpsJson.put("Lng", JSONObject.NULL)
            gpsJson.put("Spd", -1)
            gpsJson.put("Alt", JSONObject.NULL)
            gpsJson.put("Dir", JSONObject.NULL)
            gpsJson.put("NSat", 0)
            gpsJson.put("HDOP", 99f)
        } else {
            // gps.location is read again here; if it is null at this point, an object with no keys
            // is returned.
            val location = gps.location ?: return gpsJson
            // "At" holds a Joda DateTime object rather than a number; it becomes text only when
            // the JSON is serialized.
            gpsJson.put("At", DateTime(location.time))
            gpsJson.put("Lat", location.latitude)
            gpsJson.put("Lng", location.longitude)
            // Location speed is in metres per second; multiplying by 3.6 gives km/h, so 25 m/s is
            // sent as 90.
            gpsJson.put("Spd", location.speed * 3.6f)
            gpsJson.put("Alt", location.altitude)
            gpsJson.put("Dir", location.bearing)
            gpsJson.put("NSat", gps.numSatellites)
            gpsJson.put("HDOP", gps.hdop)
        }
        return gpsJson
    }

    /**
     * convert from a GPS reading to CBOR array
     */
    fun toCborGps(gps: GpsData?): ArrayItem {
        // Without a valid GPS reading, default values are sent.
        if (gps == null || !gps.isValid || gps.location == null) {
            // The default entry holds the current time in seconds, zero latitude and longitude,
            // speed -1, zero altitude, bearing and satellite count, and HDOP 99 as a half float.
            // Unlike toJsonGps, missing positions are sent as 0 rather than null.
            return ArrayItem(7).add(NumberItem(System.currentTimeMillis() / 1000).apply { setTag(1) }).add(0f).add(0f).add(-1f).add(0f).add(0).add(0).add(HalfFloatItem(99f))
        } else {
            val location = gps.location!!

            // The element order is fixed: timestamp, latitude, longitude, speed, altitude,
            // bearing, satellite count, HDOP. The time is truncated from milliseconds to whole
            // seconds and tagged 1, the CBOR epoch timestamp tag. Latitude, longitude and altitude
            // are narrowed to Float, and bearing to Int.
            val timestamp = NumberItem(location.time / 1000).apply { setTag(1) }
            return ArrayItem(7).add(timestamp).add(location.latitude.toFloat()).add(location.longitude.toFloat()).add(location.speed * 3.6f)
                    .add(location.altitude.toFloat()).add(location.bearing.toInt()).add(gps.numSatellites).add(HalfFloatItem(gps.hdop))
        }
    }

    /**
     * convert from a List of GPS reading to CBOR array
     */
    fun toCborGps(gpsDataList: List<GpsData>): ArrayItem {
        // Without any valid GPS reading, a single entry with default values is sent.
        val gpsArray = ArrayItem()
        // Invalid readings and readings without a location are dropped silently; each kept reading
        // becomes one inner array in the same order as the single-reading toCborGps.
        gpsDataList.forEach {
            if (it.isValid && it.location != null) {
                gpsArray.add(ArrayItem(7)
                        .add(NumberItem(it.location!!.time / 1000).apply { setTag(1) })
                        .add(it.location!!.latitude.toFloat())
                        .add(it.location!!.longitude.toFloat())
                        .add(it.location!!.speed * 3.6f)
                        .add(it.location!!.altitude.toFloat())
                        .add(it.location!!.bearing.toInt())
                        .add(it.numSatellites)
                        .add(HalfFloatItem(it.hdop)))
            }
        }
        // With at least one valid reading, the result is an array of arrays. With none, the flat
        // default array itself is returned, not wrapped in an outer array, so callers get a
        // different nesting in that case.
        if (gpsArray.size() > 0) return gpsArray
        return ArrayItem(7)
                .add(NumberItem(System.currentTimeMillis() / 1000).apply { setTag(1) })
                .add(0f)
                .add(0f)
                .add(-1f)
                .add(0f)
                .add(0)
                .add(0)
                .add(HalfFloatItem(99f))
    }

    /**
     * convert from an id like a start sequence number to a CBOR 64bit integer, tagged as 39
     */
    fun toCborID(id: Long): NumberItem = NumberItem(id).apply { setTag(39) }

    /**
     * convert from millis since epoch to a CBOR timestamp tagged as 1
     */
    fun toCborTimestamp(ts: Long): NumberItem = NumberItem(ts / 1000).apply { setTag(1) }

    fun isApplicationInstalled(appName: String): Boolean {
        return try {
            // The argument is used as a package name. createPackageContext throws
            // NameNotFoundException for a package that is not installed; only that exception maps
            // to false, and others propagate.
            context.createPackageContext(appName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Get config string for a scope and key.
     */
    fun getString(scope: String, key: String): String? =
            CommonDatabase.get(context).configDao().findConfig(environment(), scope, key)?.value

    /**
     * Get config int for a scope and key.
     */
    fun getInt(scope: String, key: String): Int? =
            CommonDatabase.get(context).configDao().findConfig(environment(), scope, key)?.value?.toInt()

    fun isPowerConnected() : Boolean {
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // A null receiver registers nothing and returns the current sticky ACTION_BATTERY_CHANGED
        // intent; the non-null assertion below assumes that intent exists.
        val batteryStatus = context.registerReceiver(null, intentFilter)
        val chargePlug = batteryStatus!!.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
        // Only USB and AC count: any other plug type, such as wireless, and the -1 default all
        // give false.
        val usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB
        val acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC
        return acCharge || usbCharge
    }

    fun getBatteryLevel() : Int {
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val batteryStatus = context.registerReceiver(null, intentFilter)
        // EXTRA_LEVEL is returned raw, not scaled by EXTRA_SCALE, so it is a percentage only when
        // the scale is 100; it is -1 if the extra is missing.
        return batteryStatus!!.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    }

    fun getTextToSpeechSystem(): TextToSpeech? {
        return textToSpeechSystem
    }

    fun setTextToSpeechSystem(textToSpeechSystem: TextToSpeech?) {
        this.textToSpeechSystem = textToSpeechSystem
    }

    fun requestTextToSpeech(text: String?) {
        // Every call creates a new engine and replaces the field. The text is spoken only after
        // that engine reports SUCCESS to its init listener, which happens asynchronously.
        textToSpeechSystem = TextToSpeech(context, TextToSpeech.OnInitListener { status ->
            if (status == TextToSpeech.SUCCESS) {
                // The field is read when the callback runs, so if another request has replaced it
                // in between, the newer engine speaks this text. QUEUE_ADD appends the text behind
                // anything already queued, and a null text is spoken as an empty string.
                getTextToSpeechSystem()?.speak(text
                        ?: "", TextToSpeech.QUEUE_ADD, null)
            }
        })
    }

    fun closeTextToSpeech() {
        // Shuts down only the engine currently in the field and leaves the reference set, so
        // getTextToSpeechSystem still returns the shut-down engine afterwards.
        textToSpeechSystem?.shutdown()
    }

    /**
     * create a SimpleDateFormat for yyyy-MM-dd\'T\'HH:mm:ss\'Z\'
     */
    fun getDateTimeFormatter(): SimpleDateFormat {
        // The Z is a quoted literal, not a zone pattern, so the text itself carries no offset; the
        // UTC zone set below gives it that meaning. A new instance is returned on each call
        // because SimpleDateFormat holds mutable state and is not thread-safe.
        val formatter = SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss\'Z\'")
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter
    }

    /**
     * is there a camera which we can use?
     */
    fun isCameraSupported(): Boolean {
        // Camera.open opens the first back-facing camera and returns null when there is none. The
        // camera is released at once so the check does not hold it, and any exception, such as the
        // camera being in use, counts as unsupported.
        var supported = false
        try {
            @Suppress("DEPRECATION")
            val camera = Camera.open()
            if (camera != null) {
                camera.release()
                supported = true
            }

        } catch (ex: Exception) {
            Timber.e("Error checking for camera support")
        }
        return supported
    }

    /**
     * get a java Date representation using values from a DatePicker and a TimePicker
     */
    fun getDateFromDateTimePicker(datePicker: DatePicker, timePicker: TimePicker): Date {
        // DatePicker months are 0-based, as Calendar expects, so they pass through unchanged.
        val day = datePicker.dayOfMonth
        val month = datePicker.month
        val year = datePicker.year
        val hour = timePicker.currentHour
        val minute = timePicker.currentMinute
        val calendar = Calendar.getInstance()
        // Setting five fields leaves seconds and milliseconds at their values from getInstance,
        // that is, the current time, and uses the default time zone.
        calendar.set(year, month, day, hour, minute)
        return calendar.time
    }

    /**
     * gets a Calendar that can be used to set values into a DatePicker and TimePicker
     */
    @Throws(ParseException::class)
    fun generateDateTimePickerValues(timeString: String?): Calendar {
        val formatter = getDateTimeFormatter()
        // The string is parsed as UTC; a null or malformed string throws rather than giving a
        // default.
        val timeDate = formatter.parse(timeString)
        val calendar = Calendar.getInstance()
        // The Calendar uses the default time zone, so its fields show local time for the UTC
        // instant: in a zone at UTC+10, a string ending 02:00:00Z reads as 12:00.
        calendar.time = timeDate
        return calendar
    }

    /**
     * Returns the operating system/platform version (e.g. "Android 7.0 (SDK 24)")
     */
    fun deviceOsInfo(): String {
        val sdkVersion = Build.VERSION.SDK_INT
        return "Android " + Build.VERSION.RELEASE + " (SDK " + sdkVersion + ")"
    }

    /**
     * Returns the device manufacturer (e.g. "Samsung")
     */
    fun deviceMake(): String = Build.MANUFACTURER

    /**
     * Appends device details to the given JSON params.
     */
    @Throws(JSONException::class)
    fun generateParams(params: String?): String {
        var jsonData = JSONObject()

        // Null, empty and unparseable params all start from an empty object, so parsing never
        // raises the declared JSONException.
        if (!params.isNullOrEmpty()) {
            jsonData = try {
                JSONObject(params)
            } catch (ex: Exception) {
                JSONObject()
            }
        }
        // The three device keys overwrite any make, model or osInfo already present in params.
        jsonData.put("make", deviceMake())
        jsonData.put("model", deviceModel())
        jsonData.put("osInfo", deviceOsInfo())
        return jsonData.toString()
    }

    companion object {

        /**
         * Shared by every Utils instance in the process and exposed to Java as a static field;
         * deviceImei fills it and returns it while it is non-blank.
         */
        @JvmStatic
        var cachedImei: String? = null

        /**
         * Model and brand identifiers are exposed to Java as static fields; most are lower-case,
         * the form deviceModel() returns.
         */
        @JvmStatic
        val MODEL_GT1 = "gt-p1000"
        @JvmStatic
        val MODEL_HUAWEI = "huawei mediapad"
        @JvmStatic
        val BRAND_NEXUS7 = "nexus 7"
        @JvmStatic
        val MODEL_NEXUS7_3G = "nexus 7 nakasig"
        @JvmStatic
        val MODEL_NEXUS7_WIFI = "nexus 7 nakasi"
        @JvmStatic
        val MODEL_GT3 = "sm-t111m"
        @JvmStatic
        val MODEL_SMT113 = "sm-t113"
        @JvmStatic
        val MODEL_SMT355Y = "sm-t355y"
        @JvmStatic
        val MODEL_MITAC = "teletrac navman iface"
        @JvmStatic
        val MODEL_MITAC_RUGGED = "Rugged Tablet"
        @JvmStatic
        val MODEL_N635 = "N635"

        /**
         * A vehicle named "Truck 4" with registration "ABC123" gives "Truck 4 [ABC123]".
         */
        fun getVehicleDisplayText(vehicle: Vehicle): String =
                vehicle.name + " [" + vehicle.registration + "]"

        fun getRandomId(): String {
            val random = Random()
            val sb = StringBuilder()
            sb.append(System.currentTimeMillis())
            val validChars = "0123456789ABCDEFGHJKLMNPQRSTUVWXYZ"
            for (i in 0..5) {
                sb.append(validChars[random.nextInt(validChars.length)])
            }
            return sb.toString()
        }

        /**
         * Maps region codes to display labels; any unlisted code is returned unchanged.
         */
        fun getRegionDisplayTxt(region: String): String = when (region) {
            "AU" -> "ANZ"
            "UK" -> "UK/Europe"
            "US" -> "North America"
            "MX" -> "Mexico/LATAM"
            else -> region
        }

        fun getUserLoginErrorMsg(context: Context, maxAttempts: Int, failedAttempts: Int): String {
            return when {
                // With maxAttempts 5 and failedAttempts 3, the plural message reports 2 attempts
                // left; 5 and 5 gives the locked message, and a zero on either side gives the
                // generic message.
                maxAttempts > 0 && failedAttempts > 0 -> if (maxAttempts == failedAttempts) {
                    context.getString(R.string.invalid_credentials_msg_locked)
                } else {
                    val attemptsLeft = maxAttempts - failedAttempts
                    context.resources.getQuantityString(
                            R.plurals.invalid_credentials_msg_attempts,
                            attemptsLeft,
                            attemptsLeft
                                                       )
                }
                else -> context.getString(R.string.invalid_credentials_msg)
            }
        }

        /**
         * create a formatted date from an input string
         */
        @Throws(ParseException::class)
        fun getDateTimeFormatterCompanion(input: String): String {
            // The input pattern is the one Date.toString() produces. It is parsed with the default
            // locale, so the day and month names must match that locale.
            val inputFormat = "E MMM dd HH:mm:ss zzz yyyy"
            val formatter = SimpleDateFormat(inputFormat)
            val date = formatter.parse(input)

            // The output uses the default time zone, a two-digit year and a 12-hour clock without
            // a leading zero, so 14:07 becomes 2:07PM before the replacements below.
            val outputFormat = "dd/MM/yy h:mma"
            val output = SimpleDateFormat(outputFormat).format(date)

            // Lower-cases the marker, so 2:07PM is returned as 2:07pm.
            return output.replace("AM", "am").replace("PM", "pm")
        }
    }
}

const val REQUEST_PERMISSIONS = 0

/**
 * Sends an IVU command.
 */
fun sendIVUCommand(ctx: Context, message: IVUMessage) {
    // Outside Ulmo Pro, the message goes to the shell package as an explicit service intent,
    // started as a foreground service from O on.
    if (!UlmoUtils.isRunningOnUlmoPro(ctx)) {
        val intent = Intent(CommsConstants.IVU_SEND_MSG_ACTION)
        // In both branches, the message travels as its JSON text under IVU_OUTBOUND_MSG_EXTRA.
        intent.putExtra(CommsConstants.IVU_OUTBOUND_MSG_EXTRA, message.toJson().toString())
        startServiceNow(ctx, intent, CommsConstants.IVU_SHELL_PACKAGE_NAME)
    } else{
        Timber.d("Sending IVU request for Ulmo Pro")
        // On Ulmo Pro, a different fixed action is used with a plain startService and no package
        // set.
        val intent = Intent("transtech.AF.Android.ivu.action.SEND_MSG")
        intent.putExtra(CommsConstants.IVU_OUTBOUND_MSG_EXTRA, message.toJson().toString())
        ctx.startService(intent)
    }
}

/**
 * Kotlin calls with two arguments resolve here rather than to the defaulted overload, and Java
 * sees only this form and the three-argument one; both target the caller's own package.
 */
fun startServiceNow(ctx: Context, intent: Intent) {
    startServiceNow(ctx, intent, ctx.packageName)
}

fun startServiceNow(ctx: Context, intent: Intent, targetPackage: String = ctx.packageName) {
    // From O on, the service is started in the foreground, so the started service must call
    // startForeground promptly or the system raises an error. Both branches pin the intent to
    // targetPackage.
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        intent.setPackage(targetPackage)
        ctx.startForegroundService(intent)
    } else {
        intent.setPackage(targetPackage)
        ctx.startService(intent)
    }
}


@JvmOverloads
fun checkAndStartServiceNow(context: Context, newAppAction: String, oldAppAction: String, targetPackage: String = context.packageName) {
    // The Ulmo Pro check picks both the action (oldAppAction there, newAppAction elsewhere) and
    // the way the service is started.
    val isRunningOnUlmoPro = UlmoUtils.isRunningOnUlmoPro(context)

    val intent = Intent(if (isRunningOnUlmoPro) oldAppAction else newAppAction)

    if (isRunningOnUlmoPro) {
        // On Ulmo Pro, targetPackage is ignored: no package is set, and a plain startService is
        // used on every API level.
        context.startService(intent)
    } else {
        // Elsewhere this matches startServiceNow: the package is pinned, and the start is a
        // foreground one from O on.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setPackage(targetPackage)
            context.startForegroundService(intent)
        } else {
            intent.setPackage(targetPackage)
            context.startService(intent)
        }
    }
}

/**
 * Same check as Utils.isCameraSupported but usable without an instance: it opens and releases the
 * first back-facing camera, and any exception gives false.
 */
fun isCameraSupported(): Boolean {
    return try {
        val camera = Camera.open()
        if (camera == null) {
            false
        } else {
            camera.release()
            true
        }
    } catch (e: Exception) {
        Timber.e("Error checking for camera support")
        false
    }
}

fun getAppIcon(context: Context, packageName: String): Drawable {
    // A blank package name skips the package manager and returns the ic_block drawable directly.
    if (packageName.isBlank()) {
        return context.resources.getDrawable(R.drawable.ic_block)
    }
    // The application logo is tried first, then the application icon, and ic_block is used only
    // when both lookups throw, for example NameNotFoundException for a package that is not
    // installed.
    return try {
        context.packageManager.getApplicationLogo(packageName)
    } catch (e: Exception) {
        try {
            context.packageManager.getApplicationIcon(packageName)
        } catch (e: Exception) {
            context.resources.getDrawable(R.drawable.ic_block)
        }
    }
}
