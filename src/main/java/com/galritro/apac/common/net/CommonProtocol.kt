/*
 * Builds outbound CommsMessage objects for device registration, configuration requests and MDM
 * replies. Each builder creates a message with a fresh random UUID as its id and fills a JSON body
 * with a record type, the device id from utils.deviceImei() and the current timestamp. It then
 * serialises the body to bytes and sets the AMQP headers and a routing key. Registration and
 * config messages route on the lowercased application name plus a suffix, while MDM responses
 * route to the caller's replyTo key. The class holds no state beyond the context and one Utils
 * built from it, so the builders can be called in any order.
 */
package com.galritro.apac.common.net

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.gps.AppGps
import org.joda.time.DateTime
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.util.UUID

/*
    Builds the common registration, config and MDM response messages
 */
class CommonProtocol(val context: Context) {
    val utils = Utils(context)

    @JvmOverloads
    fun registrationReq(thirdPartyPackages: List<Pair<String, String>> = emptyList()): CommsMessage {
        val messageId = UUID.randomUUID().toString()
        val message = CommsMessage(messageId)

        val body = JSONObject().apply {
            put(CommsConstants.COMMS_RECORD_TYPE_FIELD, "REG")
            put(CommsConstants.MSG_DEVICE_ID, utils.deviceImei())
            put(CommsConstants.COMMS_EVENT_DATE_TIME_FIELD, DateTime.now().toString())
            put("GPS", utils.toJsonGps(AppGps.currentGps()))
            // The key is iFaceVersion when either shell package is installed and DeviceVersion
            // otherwise. The same check below picks iFaceInfo or DeviceInfo, so the two keys
            // always switch together.
            put(
                if (utils.isApplicationInstalled(CommsConstants.IVU_SHELL_PACKAGE_NAME) || utils.isApplicationInstalled(
                        "transtech.AF.Android.Shell"
                    )
                )
                    "iFaceVersion" else "DeviceVersion",
                JSONObject().apply {
                    put("Product", utils.deviceProduct())
                    put("Device", Build.DEVICE)
                    put("Manufacturer", Build.MANUFACTURER)
                    put("ModelName", Build.MODEL)
                    put("AndroidVersion", Build.VERSION.RELEASE)
                    put("BuildNumber", Build.DISPLAY)
                    put("AndroidSDK", Build.VERSION.SDK)
                }
            )
            // This outer try catches failures outside the inner tries, such as in the install
            // check or getIVUId. It then records iFaceDeviceInfoError in place of the whole info
            // object.
            try {
                put(
                    if (utils.isApplicationInstalled(CommsConstants.IVU_SHELL_PACKAGE_NAME) || utils.isApplicationInstalled(
                            "transtech.AF.Android.Shell"
                        )
                    )
                        "iFaceInfo" else "DeviceInfo",
                    JSONObject().apply {
                        // Each field has its own try, so a failure reading the SIM serial, for
                        // example a SecurityException, adds an error field and still lets Serial
                        // and IVUID be filled.
                        try {
                            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                            @Suppress("MissingPermission")
                            put("SIM", tm.simSerialNumber)
                        } catch (e: Exception) {
                            put("SIM SerialError", "Unable to get SIM serial number: ${e.message}")
                        }
                        try {
                            val serial = utils.deviceSerialNo()
                            // A null, blank or Build.UNKNOWN serial falls back to the IMEI, so
                            // Serial is set on every path, including the catch below.
                            if (!serial.isNullOrBlank() && serial != Build.UNKNOWN) {
                                put("Serial", serial)
                            } else {
                                put("Serial", utils.deviceImei())
                            }
                        } catch (e: Exception) {
                            put("SerialError", "Unable to get device serial number ${e.message}. Using IMEI/DeviceId")
                            put("Serial", utils.deviceImei())
                        }
                        val ivuId = utils.getIVUId()
                        // JSONObject.NULL keeps the IVUID key as JSON null, whereas putting a
                        // plain null would remove the key.
                        put("IVUID", ivuId ?: JSONObject.NULL)
                    }
                )
            } catch (e: Exception) {
                Timber.e("Getting iFace Info Failed!")
                e.printStackTrace()
                put("iFaceDeviceInfoError", "Getting iFace Info Failed! ${e.message}")
            }
            // The SmartNav block is added only when the lowercased app name is exactly smartnav3d.
            if (utils.applicationName().lowercase() == "smartnav3d") {
                put("SmartNavInfo", JSONObject().apply {
                    put("DeviceId", utils.getString("SMARTNAV3D", "device.id"))
                    put("MapVersion", utils.getString("SMARTNAV3D", "current.map.version"))
                    put("Type", "3D")
                })
            }
            put("AppVersion", JSONObject().apply {
                // Keeps installed packages that start with either in-house prefix or are listed as
                // a second pair value. Each is stored under its display name, so two packages that
                // resolve to the same name leave only the later one's versionName.
                context.packageManager.getInstalledPackages(PackageManager.GET_META_DATA).filter { info ->
                    return@filter when {
                        info.packageName.startsWith("com.galritro.apac") -> true
                        info.packageName.startsWith("transtech.AF.Android") -> true
                        thirdPartyPackages.map { pair -> pair.second }.contains(info.packageName) -> true
                        else -> false
                    }
                }.forEach { pi ->
                    put(utils.applicationName(pi.packageName, thirdPartyPackages), pi.versionName)
                }
            })
        }

        // Kotlin's toByteArray() encodes the JSON text as UTF-8.
        message.body = body.toString().toByteArray()
        message.headers = mapOf(
                Pair(CommsConstants.AMQP_APPLICATION_NAME, utils.applicationName()),
                Pair(CommsConstants.AMQP_APPLICATION_VERSION, "1.9.4"),
                Pair(CommsConstants.AMQP_MESSAGE_TYPE, "transtech.reg"),
                Pair(CommsConstants.AMQP_MESSAGE_VERSION, "1.0.0")

        )
        // For example, an application name of SmartNav3D gives the routing key smartnav3d.reg.
        message.routingKey = "${utils.applicationName().lowercase()}.reg"
        return message
    }

    /**
     * Each service code is uppercased, and COMMON is appended once unless it is already present in
     * any case. For example, ["gps"] gives GPS then COMMON, ["gps","Common"] gives GPS then COMMON
     * with no extra entry, and an empty array gives only COMMON. Duplicate entries are kept as
     * given.
     */
    fun configReq(services: Array<String>): CommsMessage {
        val messageId = UUID.randomUUID().toString()
        val message = CommsMessage(messageId)

        val body = JSONObject()
                .put(CommsConstants.COMMS_RECORD_TYPE_FIELD, "CONFIG")
                .put(CommsConstants.MSG_DEVICE_ID, utils.deviceImei())
                .put(CommsConstants.COMMS_EVENT_DATE_TIME_FIELD, DateTime.now().toString())

        val servicesJson = JSONArray()
        var containsCommon = false
        for (service in services) {
            servicesJson.put(JSONObject()
                    .put("Code", service.uppercase())
            )
            // The comparison ignores case, so "common" counts, while the code still written out is
            // the uppercased form.
            containsCommon = containsCommon || "COMMON".equals(service, true)
        }

        if (!containsCommon) servicesJson.put(JSONObject().put("Code", "COMMON"));

        body.put("Services", servicesJson)

        message.body = body.toString().toByteArray()
        message.headers = mapOf(
                Pair(CommsConstants.AMQP_APPLICATION_NAME, utils.applicationName()),
                Pair(CommsConstants.AMQP_APPLICATION_VERSION, "1.9.4"),
                Pair(CommsConstants.AMQP_MESSAGE_TYPE, CommsThread.CONFIG_MESSAGE_TYPE),
                Pair(CommsConstants.AMQP_MESSAGE_VERSION, "1.0.0")
        )
        message.routingKey = "${utils.applicationName().lowercase()}.config"
        return message
    }

    /**
     * The caller's data object is changed in place: DeviceId, EventDateTime, RecordType and
     * ReplyTo are added, overwriting any keys of those names. If data is null the body is null,
     * but the headers and routing key are still set.
     */
    fun mdmResponse(recType: String, replyTo: String, data: JSONObject?): CommsMessage {
        val messageId = UUID.randomUUID().toString()
        val message = CommsMessage(messageId)

        data?.put(CommsConstants.MSG_DEVICE_ID, utils.deviceImei());
        data?.put(CommsConstants.COMMS_EVENT_DATE_TIME_FIELD, DateTime.now().toString());
        data?.put(CommsConstants.COMMS_RECORD_TYPE_FIELD, recType)
        data?.put("ReplyTo", replyTo)

        message.body = if (data == null) null else data.toString().toByteArray()
        // Among these builders, only this one sets the message format and exchange headers,
        // sending JSON to the MDM exchange.
        message.headers = mapOf(
                Pair(CommsConstants.AMQP_APPLICATION_NAME, utils.applicationName()),
                Pair(CommsConstants.AMQP_APPLICATION_VERSION, "1.9.4"),
                Pair(CommsConstants.AMQP_MESSAGE_TYPE, "mdm.response"),
                Pair(CommsConstants.AMQP_MESSAGE_VERSION, "1.0.0"),
                Pair(CommsConstants.AMQP_MESSAGE_FORMAT, CommsConstants.MIME_TYPE_JSON),
                Pair(CommsConstants.AMQP_EXCHANGE_NAME, CommsConstants.EXCHANGE_MDM)
        )
        // The reply goes straight to the key supplied by the request rather than one built from
        // the application name.
        message.routingKey = replyTo
        return message
    }
}
