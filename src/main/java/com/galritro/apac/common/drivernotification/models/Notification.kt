/*
 * Contract for a notification: its display text, severity, dismissal policy, optional intents for
 * each button, dismissal and display, and conversion to a NotificationEntity.
 */
package com.galritro.apac.common.drivernotification.models

import android.content.Intent
import android.os.Parcelable
import com.galritro.apac.common.db.model.NotificationEntity
import org.json.JSONException

interface Notification: Parcelable {

    val id: String

    val childId: String

    val packageName: String

    val title: String

    val header: String

    val messageBody: String

    val createdAt: Long

    val type: NotificationType

    val autoDismissType: AutoDismissType

    val positiveButtonText: String

    val negativeButtonText: String

    val neutralButtonText: String

    /**
     * The intents are nullable, so an implementation may offer no intent for an action.
     */
    val positiveIntent: Intent?

    val negativeIntent: Intent?

    val neutralIntent: Intent?

    val dismissIntent: Intent?

    val displayMessage: Intent?

    @Throws(JSONException::class)
    fun toEntity(): NotificationEntity
}
