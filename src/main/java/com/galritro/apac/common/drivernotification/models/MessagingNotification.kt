/*
 * A parcelable notification for messaging, whose messagingType string picks the default severity,
 * the dismissal policy and the actions of the button intents. Each intent getter builds a new
 * Intent on every read. The positive, negative and dismiss intents carry childId under one extra
 * key, while displayMessage carries the whole object. toEntity flattens the object into a
 * NotificationEntity for storage. equals and hashCode are overridden over the same fields, so
 * equal objects hash alike.
 */
package com.galritro.apac.common.drivernotification.models

import android.content.Intent
import android.os.Parcelable
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.galritro.apac.common.db.model.NotificationEntity
import com.galritro.apac.common.messaging.MessagingType
import com.galritro.apac.common.settings.Constants
import kotlinx.android.parcel.Parcelize
import java.util.UUID

@Parcelize
data class MessagingNotification(
    @Expose val messagingType: String,
    @Expose override val id: String = UUID.randomUUID().toString(),
    @Expose override val childId: String,
    @Expose override val packageName: String,
    @Expose override val title: String,
    @Expose override val header: String,
    @Expose override val messageBody: String,
    @Expose override val createdAt: Long,
    @Expose override val type: NotificationType = if (messagingType == MessagingType.NEED_ACK) NotificationType.NEGATIVE else NotificationType.POSITIVE,
    @Expose override val autoDismissType: AutoDismissType = if (messagingType == MessagingType.NEED_ACK) {
        /**
         * Defaults traced: NEED_ACK gives type NEGATIVE with NO_LIST, ROUTE_TO gives POSITIVE with
         * NEVER, and any other string gives POSITIVE with AUTO_DISMISS; callers can still pass
         * both explicitly.
         */
        AutoDismissType.NO_LIST
    } else if (messagingType == MessagingType.ROUTE_TO) {
        AutoDismissType.NEVER // never dismiss
    } else {
        AutoDismissType.AUTO_DISMISS // dismiss for all other messaging notifications
    },
    @Expose override val positiveButtonText: String,
    @Expose override val negativeButtonText: String,
    @Expose override val neutralButtonText: String = ""
): Notification, Parcelable {

    // ROUTE_TO messages get the route-to action and all others the reply action; the extra is
    // childId, not the generated id.
    override val positiveIntent: Intent
        get() {
            val intent = Intent()
            intent.action = if(messagingType == MessagingType.ROUTE_TO) Constants.ACTION_MESSAGING_NOTIFICATION_ROUTE_TO else Constants.ACTION_MESSAGING_NOTIFICATION_REPLY
            intent.putExtra(Constants.EXTRA_MESSAGING_NOTIFICATION_ID, childId)
            return intent
        }

    // Only NEED_ACK maps to the acknowledge action; every other messaging type gets the OK action.
    override val negativeIntent: Intent
        get() {
            val intent = Intent()
            intent.action = if (messagingType == MessagingType.NEED_ACK) Constants.ACTION_MESSAGING_NOTIFICATION_ACKNOWLEDGE else Constants.ACTION_MESSAGING_NOTIFICATION_OK
            intent.putExtra(Constants.EXTRA_MESSAGING_NOTIFICATION_ID, childId)
            return intent
        }

    // Always null here, whatever neutralButtonText holds.
    override val neutralIntent: Intent?
        get() = null

    override val dismissIntent: Intent
        get() {
            val intent = Intent()
            intent.action = Constants.ACTION_MESSAGING_NOTIFICATION_DISMISS
            intent.putExtra(Constants.EXTRA_MESSAGING_NOTIFICATION_ID, childId)
            return intent
        }

    // Puts this object itself in the extra as a Parcelable, which depends on the @Parcelize
    // implementation above.
    override val displayMessage: Intent
        get() {
            val intent = Intent()
            intent.action = Constants.ACTION_MESSAGING_NOTIFICATION
            intent.putExtra(Constants.EXTRA_NOTIFICATION_DATA, this)
            return intent
        }

    override fun toEntity(): NotificationEntity {
        // messagingType is a String, so additionalConfig holds it as a quoted JSON string literal, not
        // the bare value; readers must parse it as JSON.
        val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
        // Both enums are stored by their constant names, so a NotificationType or AutoDismissType
        // constant's name is what ends up in the stored row.
        return NotificationEntity(
            id = id,
            childId = childId,
            packageName = packageName,
            title = title,
            header = header,
            messageBody = messageBody,
            createdAt = createdAt,
            type = type.name,
            autoDismissType = autoDismissType.name,
            positiveButtonText = positiveButtonText,
            negativeButtonText = negativeButtonText,
            neutralButtonText = neutralButtonText,
            additionalConfig = gson.toJson(messagingType)
        )
    }

    // id and autoDismissType are left out of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MessagingNotification

        // The fields compared here must match those hashed below; two instances differing only in
        // their random id still compare equal.
        if (childId != other.childId) return false
        if (messagingType != other.messagingType) return false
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

    // The usual 31-multiplier chain runs over the same eleven fields that equals compares,
    // starting from childId.
    override fun hashCode(): Int {
        var result = childId.hashCode()
        result = 31 * result + messagingType.hashCode()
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
}
