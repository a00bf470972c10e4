/*
 * Models a document-related notification for a child that can be shown through Intents, saved as a
 * NotificationEntity and sent between components as a Parcelable. Each Intent property builds a
 * fresh Intent on every read. The display Intent carries the whole object, which the receiver
 * rebuilds through CREATOR. writeToParcel and createFromParcel must list the fields in the same
 * order. Equality and hashing leave out id and autoDismissType.
 */
package com.galritro.apac.common.drivernotification.models

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import com.galritro.apac.common.db.model.NotificationEntity
import com.galritro.apac.common.settings.Constants
import org.joda.time.DateTime
import java.util.UUID

/**
 * When not given, id is a new random UUID and createdAt is the current time in epoch milliseconds
 * from Joda's DateTime.
 */
data class EasyDocsNotification(
    override val id: String = UUID.randomUUID().toString(),
    override val childId: String,
    override val packageName: String,
    override val title: String,
    override val header: String,
    override val messageBody: String,
    override val createdAt: Long = DateTime.now().millis,
    override val type: NotificationType = NotificationType.POSITIVE,
    override val autoDismissType: AutoDismissType = AutoDismissType.NEVER,
    override val positiveButtonText: String,
    override val negativeButtonText: String,
    override val neutralButtonText: String = ""
) : Notification, Parcelable {

    /**
     * The getter runs on every read, so each caller gets a separate Intent and changing one has no
     * effect on later ones.
     */
    override val positiveIntent: Intent?
        get() = Intent().apply {
            action = Constants.ACTION_EASY_DOCS_NOTIFICATION_ACKNOWLEDGE
            // The extra holds childId, not the notification id, so the acknowledge handler can
            // only tell notifications apart by child.
            putExtra(Constants.EXTRA_EASY_DOCS_NOTIFICATION_ID, childId)
        }
    /**
     * The negative and dismiss Intents use the same cancel action, so a receiver cannot tell them
     * apart by action alone.
     */
    override val negativeIntent: Intent?
        get() = Intent().apply {
            action = Constants.ACTION_EASY_DOCS_NOTIFICATION_CANCEL
        }
    override val neutralIntent: Intent?
        get() = null
    override val dismissIntent: Intent?
        get() = Intent().apply {
            action = Constants.ACTION_EASY_DOCS_NOTIFICATION_CANCEL
        }
    override val displayMessage: Intent
        get() {
            return Intent().apply {
                action = Constants.ACTION_EASY_DOCS_NOTIFICATION
                // The whole notification travels as a Parcelable extra, so the receiver reads it
                // back through CREATOR.
                putExtra(Constants.EXTRA_NOTIFICATION_DATA, this@EasyDocsNotification)
            }
        }

    /**
     * Both enums are stored by name, so renaming an enum constant changes the stored value.
     */
    override fun toEntity(): NotificationEntity {
        return NotificationEntity(
            id, childId, packageName, title, header, messageBody, createdAt,
            type.name, autoDismissType.name, positiveButtonText, negativeButtonText,
            neutralButtonText, ""
        )
    }

    // Equality ignores id and autoDismissType.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass rather than using an is check means an object of any other class is
        // never equal, even if its fields match.
        if (javaClass != other?.javaClass) return false

        other as EasyDocsNotification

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

    /**
     * Hashes the same fields that equals compares, so equal objects always get equal hashes. Any
     * field added to equals must also be added here.
     */
    override fun hashCode(): Int {
        var result = childId.hashCode()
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

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match createFromParcel's read order exactly. A Parcel has no field
     * names, so swapping two writes would silently swap those values on read, for example title
     * and header.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(childId)
        parcel.writeString(packageName)
        parcel.writeString(title)
        parcel.writeString(header)
        parcel.writeString(messageBody)
        parcel.writeLong(createdAt)
        parcel.writeString(type.name)
        parcel.writeString(autoDismissType.name)
        parcel.writeString(positiveButtonText)
        parcel.writeString(negativeButtonText)
        parcel.writeString(neutralButtonText)
    }

    companion object CREATOR : Parcelable.Creator<EasyDocsNotification> {
        /**
         * Reads the fields in the constructor's parameter order. The !! operator throws if any
         * string comes back null. valueOf throws IllegalArgumentException if a stored enum name no
         * longer exists.
         */
        override fun createFromParcel(parcel: Parcel): EasyDocsNotification {
            return EasyDocsNotification(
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
         * Required by Parcelable.Creator. It returns an array of the given size filled with nulls,
         * for the framework to fill in.
         */
        override fun newArray(size: Int): Array<EasyDocsNotification?> {
            return arrayOfNulls(size)
        }
    }
}
