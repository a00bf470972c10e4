/*
 * Describes one EWD notification that can be saved as a database row and turned into Intents for
 * its buttons and for showing it. Negative and dismiss both yield the same dismiss action, while
 * displayMessage packs this whole object into its Intent, which is why the class is Parcelable.
 */
package com.galritro.apac.common.drivernotification.models

import android.content.Intent
import android.os.Parcelable

import com.galritro.apac.common.db.model.NotificationEntity
import com.galritro.apac.common.settings.Constants

import java.util.UUID

import kotlinx.android.parcel.Parcelize

import org.joda.time.DateTime

/**
 * Parcelize writes and reads only the constructor properties, so the getters below are rebuilt on
 * the receiving side rather than carried in the Parcel.
 */
@Parcelize
data class EWDNotification(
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

    override fun toEntity(): NotificationEntity {
        // Arguments are positional, so their order must match NotificationEntity's constructor;
        // both enums are stored by name, so renaming a constant breaks reading old rows back.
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

    /**
     * Positive and neutral buttons have no action here, so each access yields null.
     */
    override val positiveIntent: Intent? get() {
        return null
    }

    override val negativeIntent: Intent? get() {
        // The getter builds a new Intent on every access.
        return Intent().apply {
            action = Constants.ACTION_EWD_NOTIFICATION_DISMISS
        }
    }

    override val neutralIntent: Intent? get() {
        return null
    }

    override val dismissIntent: Intent? get() {
        return Intent().apply {
            action = Constants.ACTION_EWD_NOTIFICATION_DISMISS
        }
    }

    override val displayMessage: Intent? get() {
        return Intent().apply {
            action = Constants.ACTION_EWD_NOTIFICATION
            // The label selects the notification itself, not the Intent that apply makes the
            // receiver.
            putExtra(Constants.EXTRA_NOTIFICATION_DATA, this@EWDNotification)
        }
    }

    // Identity (id, childId) and auto-dismiss type are left out of equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null other gives a null class, so null compares unequal here.
        if (javaClass != other?.javaClass) return false

        // Because id is skipped, two copies with different random ids but the same content and
        // createdAt compare equal.
        other as EWDNotification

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
        // It hashes exactly the fields equals compares, so any field added to one must be added to
        // the other.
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
}
