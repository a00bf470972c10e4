/*
 * Models an in-app notification whose button and dismiss choices are Android Intents carrying
 * fixed actions from Constants. Consumers read the intent getters to route user choices, call
 * toEntity to persist it, and pass the whole object between components through displayMessage.
 * That round trip depends on writeToParcel and CREATOR keeping the same field order.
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
 * Left at their defaults, id gets a fresh random UUID and createdAt the current time in
 * milliseconds on each construction; createFromParcel passes both explicitly, so a parcelled copy
 * keeps the originals.
 */
data class IAPNotification(
    override val id: String = UUID.randomUUID().toString(),
    override val childId: String = "",
    override val packageName: String,
    override val title: String,
    override val header: String,
    override val messageBody: String,
    override val createdAt: Long = DateTime.now().millis,
    override val type: NotificationType = NotificationType.NEGATIVE,
    override val autoDismissType: AutoDismissType = AutoDismissType.NEVER,
    override val positiveButtonText: String,
    override val negativeButtonText: String,
    override val neutralButtonText: String = ""
) : Notification, Parcelable {

    /**
     * Each getter builds a new Intent on every access, so edits to a returned Intent do not carry
     * over to the next read. The positive action also carries the boolean extra MassDec set to
     * true.
     */
    override val positiveIntent: Intent? get() {
        val intent = Intent()
        intent.action = Constants.ACTION_IAP_NOTIFICATION_DECLARE
        intent.putExtra("MassDec", true)
        return intent
    }

    override val neutralIntent: Intent? get() {
        // No neutral action is offered, so callers receive null.
        return null
    }

    override val negativeIntent: Intent? get() {
        val intent = Intent()
        // Negative and dismiss use the same action with no extras, so a receiver cannot tell them
        // apart by the Intent alone.
        intent.action = Constants.ACTION_IAP_NOTIFICATION_DISMISS
        return intent
    }

    override val dismissIntent: Intent? get() {
        val intent = Intent()
        intent.action = Constants.ACTION_IAP_NOTIFICATION_DISMISS
        return intent
    }

    override val displayMessage: Intent? get() {
        val intent = Intent()
        intent.action = Constants.ACTION_IAP_NOTIFICATION
        // The whole notification travels as a Parcelable extra, so the receiver gets it back
        // through CREATOR.
        intent.putExtra(Constants.EXTRA_NOTIFICATION_DATA, this)
        return intent
    }

    override fun toEntity(): NotificationEntity {
        // Both enums are stored by their name strings, the same encoding writeToParcel uses.
        return NotificationEntity(
            id,
            childId,
            packageName,
            title,
            header,
            messageBody,
            createdAt,
            type.name,
            autoDismissType.name,
            positiveButtonText,
            negativeButtonText,
            neutralButtonText,
            ""
        )
    }

    // id, childId and autoDismissType are not part of equality
    override fun equals(other: Any?): Boolean {
        // Because equals is overridden here, the data class version is not used. Two notifications
        // built with identical text in the same millisecond compare equal even though their
        // default ids differ.
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as IAPNotification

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
        // Hashes exactly the fields that equals compares, so equal objects get equal hashes. A
        // field added to one method must also be added to the other.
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

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A Parcel has no field names, so createFromParcel must read these twelve values back in
        // this order and with these types.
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

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IAPNotification> {
        override fun createFromParcel(parcel: Parcel): IAPNotification {
            // A null string makes !! throw NullPointerException, and an enum name missing from the
            // current enum makes enumValueOf throw IllegalArgumentException.
            return IAPNotification(
                id = parcel.readString()!!,
                childId = parcel.readString()!!,
                packageName = parcel.readString()!!,
                title = parcel.readString()!!,
                header = parcel.readString()!!,
                messageBody = parcel.readString()!!,
                createdAt = parcel.readLong(),
                type = enumValueOf(parcel.readString()!!),
                autoDismissType = enumValueOf(parcel.readString()!!),
                positiveButtonText = parcel.readString()!!,
                negativeButtonText = parcel.readString()!!,
                neutralButtonText = parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<IAPNotification?> {
            // Fills the array with nulls.
            return arrayOfNulls(size)
        }
    }
}
