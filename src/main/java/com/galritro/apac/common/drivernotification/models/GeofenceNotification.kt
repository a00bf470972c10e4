/*
 * Describes a driver notification tied to a geofence, which can be shown, turned into Android
 * intents for its buttons, stored as a database row, and passed between components inside a
 * Parcel. Geofence-only fields (references, coordinates kept as strings, three flags, an interval
 * and extraData) sit beside the fields required by Notification. Each intent getter builds a fresh
 * Intent every time it is read. displayMessage embeds the whole object as a Parcelable extra, so
 * writeToParcel and CREATOR must read and write fields in the same order. toEntity flattens the
 * geofence fields into one JSON string for storage.
 */
package com.galritro.apac.common.drivernotification.models

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import com.galritro.apac.common.db.model.NotificationEntity
import com.galritro.apac.common.settings.Constants
import org.joda.time.DateTime
import org.json.JSONObject
import java.util.UUID

/**
 * Defaults make each new instance unique unless told otherwise: id is a random UUID, createdAt is
 * the current time in milliseconds, type is NEUTRAL and the neutral button has empty text.
 */
data class GeofenceNotification(
    val documentRef: String,
    val pretripRef: String,
    val lat: String,
    val lng: String,
    val navigate: Boolean,
    val requiresAck: Boolean,
    val onlyOnIgnition: Boolean,
    val interval: Int,
    val extraData: String,
    override val id: String = UUID.randomUUID().toString(),
    override val childId: String,
    override val packageName: String,
    override val title: String,
    override val header: String,
    override val messageBody: String,
    override val createdAt: Long = DateTime.now().millis,
    override val type: NotificationType = NotificationType.NEUTRAL,
    override val autoDismissType: AutoDismissType,
    override val positiveButtonText: String,
    override val negativeButtonText: String,
    override val neutralButtonText: String = ""
) : Notification, Parcelable {

    /**
     * When requiresAck is false there is no positive action, so this returns null.
     */
    override val positiveIntent: Intent? get() = if (requiresAck) {
        Intent().apply {
            action = Constants.ACTION_GEOFENCE_NOTIFICATION_ACKNOWLEDGE
            // The ID extra carries childId, not id, so the receiver of the acknowledge action gets
            // childId under this key.
            putExtra(Constants.EXTRA_GEOFENCE_NOTIFICATION_ID, this@GeofenceNotification.childId)
            putExtra(Constants.EXTRA_GEOFENCE_NOTIFICATION_MESSAGE, this@GeofenceNotification.messageBody)
            putExtra(Constants.EXTRA_GEOFENCE_NOTIFICATION_EXTRA_DATA, this@GeofenceNotification.extraData)
            putExtra(Constants.EXTRA_GEOFENCE_NOTIFICATION_CREATE_AT, this@GeofenceNotification.createdAt)
        }
    } else null

    /**
     * The negative button and a dismissal both send the same dismiss action with no extras, so the
     * receiver cannot tell them apart.
     */
    override val negativeIntent: Intent? get() = Intent().apply {
        action = Constants.ACTION_GEOFENCE_NOTIFICATION_DISMISS
    }

    override val dismissIntent: Intent? get() = Intent().apply {
        action = Constants.ACTION_GEOFENCE_NOTIFICATION_DISMISS
    }

    /**
     * There is never a neutral action, even if neutralButtonText is set.
     */
    override val neutralIntent: Intent?
        get() = null

    /**
     * The whole notification rides along as a Parcelable, which relies on writeToParcel and
     * CREATOR below.
     */
    override val displayMessage: Intent? get() = Intent().apply {
        action = Constants.ACTION_GEOFENCE_NOTIFICATION
        putExtra(Constants.EXTRA_NOTIFICATION_DATA, this@GeofenceNotification)
    }

    /**
     * The geofence-only fields go into one JSON string in the entity's additionalConfig column, and
     * the notification's own extraData is nested inside it under its own key.
     */
    override fun toEntity(): NotificationEntity {
        // Booleans and the interval go into the JSON as native values, while lat and lng stay
        // strings exactly as held.
        return JSONObject().apply {
            put(Constants.EXTRA_GEOFENCE_NOTIFICATION_DOCUMENT_REF, this@GeofenceNotification.documentRef)
            put(Constants.EXTRA_GEOFENCE_NOTIFICATION_PRETRIP_REF, this@GeofenceNotification.pretripRef)
            put(Constants.EXTRA_GEOFENCE_NOTIFICATION_LAT, this@GeofenceNotification.lat)
            put(Constants.EXTRA_GEOFENCE_NOTIFICATION_LNG, this@GeofenceNotification.lng)
            put(Constants.EXTRA_GEOFENCE_NOTIFICATION_NAVIGATE, this@GeofenceNotification.navigate)
            put(Constants.EXTRA_GEOFENCE_NOTIFICATION_REQUIRES_ACK, this@GeofenceNotification.requiresAck)
            put(Constants.EXTRA_GEOFENCE_NOTIFICATION_ONLY_ON_IGNITION, this@GeofenceNotification.onlyOnIgnition)
            put(Constants.EXTRA_GEOFENCE_NOTIFICATION_INTERVAL, this@GeofenceNotification.interval)
            put(Constants.EXTRA_GEOFENCE_NOTIFICATION_EXTRA_DATA, this@GeofenceNotification.extraData)
        }.let { additionalConfig ->
            NotificationEntity(
                this.id, this.childId, this.packageName, this.title, this.header, this.messageBody, this.createdAt, this.type.name,
                this.autoDismissType.name, this.positiveButtonText, this.negativeButtonText, this.neutralButtonText, additionalConfig.toString()
            )
        }
    }

    // autoDismissType is intentionally left out of equality and hashing
    override fun equals(other: Any?): Boolean {
        // After the class check, equality requires every field to match one by one, so two
        // instances with different random ids are never equal.
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GeofenceNotification

        if (documentRef != other.documentRef) return false
        if (pretripRef != other.pretripRef) return false
        if (lat != other.lat) return false
        if (lng != other.lng) return false
        if (navigate != other.navigate) return false
        if (requiresAck != other.requiresAck) return false
        if (onlyOnIgnition != other.onlyOnIgnition) return false
        if (interval != other.interval) return false
        if (extraData != other.extraData) return false
        if (id != other.id) return false
        if (childId != other.childId) return false
        if (packageName != other.packageName) return false
        if (title != other.title) return false
        if (header != other.header) return false
        if (messageBody != other.messageBody) return false
        if (createdAt != other.createdAt) return false
        if (type != other.type) return false
        if (positiveButtonText != other.positiveButtonText) return false
        if (negativeButtonText != other.negativeButtonText) return false
        if (neutralButtonText != other.neutralButtonText) return false

        return true
    }

    override fun hashCode(): Int {
        // Follows the usual 31 multiplier pattern over the same fields equals compares, so equal
        // objects always hash alike. Int overflow just wraps around.
        var result = documentRef.hashCode()
        result = 31 * result + pretripRef.hashCode()
        result = 31 * result + lat.hashCode()
        result = 31 * result + lng.hashCode()
        result = 31 * result + navigate.hashCode()
        result = 31 * result + requiresAck.hashCode()
        result = 31 * result + onlyOnIgnition.hashCode()
        // interval is already an Int, so it is added as is rather than through hashCode().
        result = 31 * result + interval
        result = 31 * result + extraData.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + childId.hashCode()
        result = 31 * result + packageName.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + header.hashCode()
        result = 31 * result + messageBody.hashCode()
        result = 31 * result + createdAt.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + positiveButtonText.hashCode()
        result = 31 * result + negativeButtonText.hashCode()
        result = 31 * result + neutralButtonText.hashCode()
        return result
    }

    /**
     * No file descriptors are written, so the flags value is 0.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each value is written in a fixed order that createFromParcel reads back position by
     * position. Adding, removing or reordering a field here without the same change there shifts
     * every later read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(documentRef)
        parcel.writeString(pretripRef)
        parcel.writeString(lat)
        parcel.writeString(lng)
        // Booleans are written as 1 or 0, and createFromParcel treats any nonzero value as true.
        parcel.writeInt(if(navigate) 1 else 0)
        parcel.writeInt(if(requiresAck) 1 else 0)
        parcel.writeInt(if(onlyOnIgnition) 1 else 0)

        parcel.writeInt(interval)
        parcel.writeString(extraData)
        parcel.writeString(id)
        parcel.writeString(childId)
        parcel.writeString(packageName)
        parcel.writeString(title)
        parcel.writeString(header)
        parcel.writeString(messageBody)
        parcel.writeLong(createdAt)
        // Both enums travel by name. A name that no longer matches a constant makes valueOf throw
        // when the object is read back.
        parcel.writeString(type.name)
        parcel.writeString(autoDismissType.name)
        parcel.writeString(positiveButtonText)
        parcel.writeString(negativeButtonText)
        parcel.writeString(neutralButtonText)
    }

    /**
     * The companion object is named CREATOR so that Android finds the creator it needs to rebuild
     * this Parcelable.
     */
    companion object CREATOR : Parcelable.Creator<GeofenceNotification> {
        override fun createFromParcel(parcel: Parcel): GeofenceNotification {
            // Arguments follow constructor order and match the write order above. Every string is
            // forced non-null with !!, so a null read from the Parcel throws instead of building a
            // partial object.
            return GeofenceNotification(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readLong(),
                NotificationType.valueOf(parcel.readString()!!),
                AutoDismissType.valueOf(parcel.readString()!!),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        /**
         * Returns an array of the requested size filled with nulls, which Parcel fills when it
         * reads typed arrays.
         */
        override fun newArray(size: Int): Array<GeofenceNotification?> {
            return arrayOfNulls(size)
        }
    }
}
