/*
 * Models a SmartNav driver notification that can travel inside an Intent and be stored as a
 * database entity. displayMessage puts the object itself into an Intent extra, and the receiver
 * rebuilds it through CREATOR, which must read the fields in the same order writeToParcel writes
 * them. The negative button and a dismiss both give Intents with the same dismiss action, while
 * the positive and neutral buttons have no Intent.
 */
package com.galritro.apac.common.drivernotification.models

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import com.galritro.apac.common.db.model.NotificationEntity
import com.galritro.apac.common.settings.Constants
import java.util.UUID
import org.joda.time.DateTime

/**
 * When id and createdAt are not passed, each instance gets a new random UUID and the current time
 * in epoch milliseconds, so two notifications built separately are rarely equal.
 */
data class SmartNavNotification(
    override val id: String = UUID.randomUUID().toString(),
    override val childId: String = "",
    override val packageName: String,
    override val title: String,
    override val header: String,
    override val messageBody: String,
    override val createdAt: Long = DateTime.now().millis,
    override val type: NotificationType = NotificationType.NEGATIVE,
    override val autoDismissType: AutoDismissType,
    override val positiveButtonText: String = "",
    override val negativeButtonText: String,
    override val neutralButtonText: String = ""
) : Notification, Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SmartNavNotification> {
            // Reads the fields in exactly the order writeToParcel writes them; reordering or
            // adding a field on only one side shifts values into the wrong properties. The !!
            // holds because every string written comes from a non-null property.
            override fun createFromParcel(parcel: Parcel): SmartNavNotification {
                return SmartNavNotification(
                    id = parcel.readString()!!,
                    childId = parcel.readString()!!,
                    packageName = parcel.readString()!!,
                    title = parcel.readString()!!,
                    header = parcel.readString()!!,
                    messageBody = parcel.readString()!!,
                    createdAt = parcel.readLong(),
                    type = NotificationType.valueOf(parcel.readString()!!),
                    autoDismissType = AutoDismissType.valueOf(parcel.readString()!!),
                    positiveButtonText = parcel.readString()!!,
                    negativeButtonText = parcel.readString()!!,
                    neutralButtonText = parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<SmartNavNotification?> {
                return arrayOfNulls(size)
            }
        }
    }

    override val positiveIntent: Intent? = null
    /**
     * This is a getter, so each read builds a new Intent. Its action is the same as
     * dismissIntent's, so the negative button and a dismiss reach the same handler.
     */
    override val negativeIntent: Intent
        get() = Intent().apply { action = Constants.ACTION_SMARTNAV_NOTIFICATION_DISMISS }
    override val neutralIntent: Intent? = null
    override val dismissIntent: Intent
        get() = Intent().apply { action = Constants.ACTION_SMARTNAV_NOTIFICATION_DISMISS }
    override val displayMessage: Intent
        get() = Intent().apply {
            action = Constants.ACTION_SMARTNAV_NOTIFICATION
            // Puts the whole object in as a Parcelable, so id and childId reach the receiver even
            // though equals ignores them.
            putExtra(Constants.EXTRA_NOTIFICATION_DATA, this@SmartNavNotification)
        }

    /**
     * Arguments are positional, so their order must match NotificationEntity's constructor; type
     * and autoDismissType are stored by enum name.
     */
    override fun toEntity() = NotificationEntity(
        id,
        childId,
        packageName,
        title,
        header,
        messageBody,
        createdAt,
        type.name,
        this@SmartNavNotification.autoDismissType.name,
        positiveButtonText,
        negativeButtonText,
        neutralButtonText,
        ""
    )

    // Equality ignores id, childId and autoDismissType: two notifications with the same content are the same.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SmartNavNotification

        if (packageName != other.packageName) return false
        if (title != other.title) return false
        if (header != other.header) return false
        if (messageBody != other.messageBody) return false
        // createdAt is compared, so identical content created one millisecond apart is unequal.
        if (createdAt != other.createdAt) return false
        if (type != other.type) return false
        if (positiveButtonText != other.positiveButtonText) return false
        if (negativeButtonText != other.negativeButtonText) return false
        if (neutralButtonText != other.neutralButtonText) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds in exactly the fields that equals compares, so equal objects share a hash; a field
        // added to one method must be added to the other.
        var result = packageName.hashCode()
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
        // Zero means the parcel holds no file descriptors.
        return 0
    }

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
}
