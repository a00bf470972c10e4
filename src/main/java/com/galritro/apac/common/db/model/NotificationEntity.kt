/*
 * Converts a stored notification row, held as flat strings, into the Notification model that
 * matches its package name. toData branches on packageName. Every branch copies the shared columns
 * and turns type and autoDismissType into enums by name. Only the tracking and messaging branches
 * read additionalConfig: tracking parses it as a JSON object through getJsonObject, and messaging
 * decodes it with Gson. Rows whose package matches none of the six handled packages produce no
 * model.
 */
package com.galritro.apac.common.db.model

import com.google.gson.Gson
import com.galritro.apac.common.drivernotification.models.AutoDismissType
import com.galritro.apac.common.drivernotification.models.EWDNotification
import com.galritro.apac.common.drivernotification.models.EasyDocsNotification
import com.galritro.apac.common.drivernotification.models.GeofenceNotification
import com.galritro.apac.common.drivernotification.models.IAPNotification
import com.galritro.apac.common.drivernotification.models.MessagingNotification
import com.galritro.apac.common.drivernotification.models.Notification
import com.galritro.apac.common.drivernotification.models.NotificationType
import com.galritro.apac.common.drivernotification.models.SmartNavNotification
import com.galritro.apac.common.messaging.MessagingType
import com.galritro.apac.common.settings.Constants
import org.json.JSONObject
import timber.log.Timber

/**
 * Enum-valued fields are stored as constant names, and package-specific extras are stored as one
 * serialized string in additionalConfig. All fields are mutable vars that toData reads only when
 * it runs, so any change made before the call shows up in its result.
 */
class NotificationEntity(
    var id: String,
    var childId: String,
    var packageName: String,
    var title: String,
    var header: String,
    var messageBody: String,
    var createdAt: Long,
    var type: String,
    var autoDismissType: String,
    var positiveButtonText: String,
    var negativeButtonText: String,
    var neutralButtonText: String,
    var additionalConfig: String,
) {
    /**
     * Returns null when packageName matches none of the branches. Every matched branch calls
     * NotificationType.valueOf and AutoDismissType.valueOf, which throw IllegalArgumentException
     * unless the stored name is an exact enum constant, so a row with a misspelled type throws
     * instead of returning null. For messaging rows, Gson reads additionalConfig as a JSON string
     * value, and a null result falls back to MessagingType.NORMAL.
     */
    fun toData(): Notification? =
        when (packageName) {
            "com.galritro.apac.smartnav3d" -> SmartNavNotification(
                id = id,
                childId = childId,
                packageName = packageName,
                title = title,
                header = header,
                messageBody = messageBody,
                createdAt = createdAt,
                type = NotificationType.valueOf(type),
                autoDismissType = AutoDismissType.valueOf(autoDismissType),
                positiveButtonText = positiveButtonText,
                negativeButtonText = negativeButtonText,
                neutralButtonText = neutralButtonText,
            )
            "com.galritro.apac.sentinel" -> EWDNotification(
                id = id,
                childId = childId,
                packageName = packageName,
                title = title,
                header = header,
                messageBody = messageBody,
                createdAt = createdAt,
                type = NotificationType.valueOf(type),
                autoDismissType = AutoDismissType.valueOf(autoDismissType),
                positiveButtonText = positiveButtonText,
                negativeButtonText = negativeButtonText,
                neutralButtonText = neutralButtonText,
            )
            "com.galritro.apac.tracking" -> {
                // Parsing does not throw here: malformed config becomes an empty object, and each
                // opt call below then returns its default.
                val jsonObject = getJsonObject(additionalConfig)
                // With an empty object, every geofence extra takes the org.json default: optString
                // returns an empty string, optBoolean returns false and optInt returns 0, so
                // navigate, requiresAck and onlyOnIgnition are off and interval is 0. optInt also
                // coerces a numeric string, so an interval stored as "30" is read as 30.
                GeofenceNotification(
                    documentRef = jsonObject.optString(Constants.EXTRA_GEOFENCE_NOTIFICATION_DOCUMENT_REF),
                    pretripRef = jsonObject.optString(Constants.EXTRA_GEOFENCE_NOTIFICATION_PRETRIP_REF),
                    lat = jsonObject.optString(Constants.EXTRA_GEOFENCE_NOTIFICATION_LAT),
                    lng = jsonObject.optString(Constants.EXTRA_GEOFENCE_NOTIFICATION_LNG),
                    navigate = jsonObject.optBoolean(Constants.EXTRA_GEOFENCE_NOTIFICATION_NAVIGATE),
                    requiresAck = jsonObject.optBoolean(Constants.EXTRA_GEOFENCE_NOTIFICATION_REQUIRES_ACK),
                    onlyOnIgnition = jsonObject.optBoolean(Constants.EXTRA_GEOFENCE_NOTIFICATION_ONLY_ON_IGNITION),
                    interval = jsonObject.optInt(Constants.EXTRA_GEOFENCE_NOTIFICATION_INTERVAL),
                    extraData = jsonObject.optString(Constants.EXTRA_GEOFENCE_NOTIFICATION_EXTRA_DATA),
                    id = id,
                    childId = childId,
                    packageName = packageName,
                    title = title,
                    header = header,
                    messageBody = messageBody,
                    createdAt = createdAt,
                    type = NotificationType.valueOf(type),
                    autoDismissType = AutoDismissType.valueOf(autoDismissType),
                    positiveButtonText = positiveButtonText,
                    negativeButtonText = negativeButtonText,
                    neutralButtonText = neutralButtonText,
                )
            }
            "com.galritro.apac.messaging" -> MessagingNotification(
                messagingType = Gson().fromJson(additionalConfig, String::class.java) ?: MessagingType.NORMAL,
                id = id,
                childId = childId,
                packageName = packageName,
                title = title,
                header = header,
                messageBody = messageBody,
                createdAt = createdAt,
                type = NotificationType.valueOf(type),
                autoDismissType = AutoDismissType.valueOf(autoDismissType),
                positiveButtonText = positiveButtonText,
                negativeButtonText = negativeButtonText,
                neutralButtonText = neutralButtonText,
            )
            "com.galritro.apac.iap" -> IAPNotification(
                id = id,
                childId = childId,
                packageName = packageName,
                title = title,
                header = header,
                messageBody = messageBody,
                createdAt = createdAt,
                type = NotificationType.valueOf(type),
                autoDismissType = AutoDismissType.valueOf(autoDismissType),
                positiveButtonText = positiveButtonText,
                negativeButtonText = negativeButtonText,
                neutralButtonText = neutralButtonText,
            )
            "com.galritro.apac.easydocs" -> EasyDocsNotification(
                id = id,
                childId = childId,
                packageName = packageName,
                title = title,
                header = header,
                messageBody = messageBody,
                createdAt = createdAt,
                type = NotificationType.valueOf(type),
                autoDismissType = AutoDismissType.valueOf(autoDismissType),
                positiveButtonText = positiveButtonText,
                negativeButtonText = negativeButtonText,
                neutralButtonText = neutralButtonText,
            )
            else -> null
        }

    /**
     * Used only by the tracking branch. Any parse failure is turned into an empty JSONObject, so a
     * bad config still produces a GeofenceNotification that carries the shared fields.
     */
    private fun getJsonObject(json: String): JSONObject {
        return try {
            JSONObject(json)
        } catch (e: Exception) {
            // Only the exception message is logged, not the stack trace.
            Timber.e(e.message)
            // Returning an empty object instead of null lets the caller chain opt calls without
            // null checks.
            JSONObject()
        }
    }
}
