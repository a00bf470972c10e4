/*
 * Robolectric tests of the driver notification models. Every kind is written to a
 * NotificationEntity and read back, and parcelled inside its display intent as a receiver in
 * another process would get it. Each kind is also checked for the actions of its button and
 * dismiss intents. Messaging types and bad geofence config get their own cases.
 */
package com.galritro.apac.common.drivernotification.models

import android.content.Intent
import android.os.Parcel
import com.galritro.apac.common.db.model.NotificationEntity
import com.galritro.apac.common.messaging.MessagingType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NotificationModelsTest {
    /**
     * Builds a messaging notification of the given MessagingType with child id m-7, which later
     * shows up in its dismiss intent.
     */
    private fun messaging(type: String) = MessagingNotification(type, childId = "m-7", packageName = "com.galritro.apac.messaging",
        title = "Dispatch", header = "Message", messageBody = "Call base", createdAt = 1_700_000_000_000,
        positiveButtonText = "Reply", negativeButtonText = "OK")

    /**
     * Shared geofence notification. Its JSON string is the extra data that the acknowledge intent
     * carries, and childId g-5 becomes that intent's notification id.
     */
    private val geofence = GeofenceNotification("doc-1", "pre-2", "-33.86", "151.2", true, true, false, 30, "{\"zone\":\"depot\"}",
        childId = "g-5", packageName = "com.galritro.apac.tracking", title = "Depot", header = "Geofence", messageBody = "Entered depot",
        autoDismissType = AutoDismissType.NO_LIST, positiveButtonText = "Ack", negativeButtonText = "Close")

    /** The intent as a receiver in another process gets it: written to a parcel and read back. */
    private fun delivered(intent: Intent): Intent {
        val p = Parcel.obtain()
        intent.writeToParcel(p, 0)
        p.setDataPosition(0)
        // Setting the extras class loader lets getParcelableExtra find the Notification classes
        // when the extras are unpacked.
        return Intent.CREATOR.createFromParcel(p).also { p.recycle(); it.setExtrasClassLoader(javaClass.classLoader) }
    }

    /** What equals leaves out (id, childId, autoDismissType) is compared as well. */
    private fun assertSame(expected: Notification, actual: Notification?) {
        assertEquals(expected, actual)
        assertEquals(listOf(expected.id, expected.childId, expected.autoDismissType), listOf(actual!!.id, actual.childId, actual.autoDismissType))
    }

    @Test
    fun eachPackageStoresParcelsAndBuildsItsActionIntents() {
        val all = listOf<Notification>(
            SmartNavNotification(childId = "s-1", packageName = "com.galritro.apac.smartnav3d", title = "Route", header = "Nav",
                messageBody = "Road closed", autoDismissType = AutoDismissType.AUTO_DISMISS, negativeButtonText = "Close"),
            EWDNotification(packageName = "com.galritro.apac.sentinel", title = "Work diary", header = "EWD", messageBody = "Break due",
                autoDismissType = AutoDismissType.NEVER, negativeButtonText = "Dismiss"),
            geofence, messaging(MessagingType.NEED_ACK),
            IAPNotification(packageName = "com.galritro.apac.iap", title = "IAP", header = "Mass", messageBody = "Declare mass",
                positiveButtonText = "Declare", negativeButtonText = "Later"),
            EasyDocsNotification(childId = "d-3", packageName = "com.galritro.apac.easydocs", title = "Docs", header = "Docs",
                messageBody = "Sign manifest", positiveButtonText = "Ack", negativeButtonText = "Cancel"))
        // For each notification, both the entity round trip and the parcelled display intent must
        // give back an equal notification with the same id, childId and auto-dismiss type.
        val actions = all.map { n ->
            assertSame(n, n.toEntity().toData())
            val shown = delivered(n.displayMessage!!)
            // The display intent carries the notification as a Parcelable under the same extra key
            // for every kind.
            assertSame(n, shown.getParcelableExtra<Notification>("com.galritro.notification.data"))
            // Collects the actions of the positive, negative, neutral and dismiss intents plus the
            // display intent, with null where an intent is missing.
            listOf(n.positiveIntent, n.negativeIntent, n.neutralIntent, n.dismissIntent, shown).map { it?.action }
        }
        // Rows follow the order of the list. No kind has a neutral intent, and the SmartNav and
        // EWD kinds have no positive one. Dismiss repeats the negative action for every kind
        // except messaging, whose negative action is ack while dismiss has its own action.
        assertEquals(listOf(
            listOf(null, "com.galritro.smartnav.dismiss", null, "com.galritro.smartnav.dismiss", "com.galritro.smartnav.notification"),
            listOf(null, "com.galritro.ewd.dismiss", null, "com.galritro.ewd.dismiss", "com.galritro.ewd.notification"),
            listOf("com.galritro.geofence.ack", "com.galritro.geofence.dismiss", null, "com.galritro.geofence.dismiss", "com.galritro.geofence.notification"),
            listOf("com.galritro.messaging.reply", "com.galritro.messaging.ack", null, "com.galritro.messaging.dismiss", "com.galritro.messaging.notification"),
            listOf("com.galritro.iap.declare", "com.galritro.iap.dismiss", null, "com.galritro.iap.dismiss", "com.galritro.iap.notification"),
            listOf("com.galritro.easy.docs.ack", "com.galritro.easy.docs.cancel", null, "com.galritro.easy.docs.cancel", "com.galritro.easy.docs.notification")),
            actions)
        val ack = geofence.positiveIntent!!
        // The geofence ack intent carries the childId, the message body and the raw config JSON
        // under keys that share one prefix.
        assertEquals(listOf("g-5", "Entered depot", "{\"zone\":\"depot\"}"), listOf("notification.id", "notification.message", "extra.data")
            .map { ack.getStringExtra("com.galritro.geofence.$it") })
        // all[4] is the IAP notification, all[5] the EasyDocs one and all[3] the NEED_ACK
        // messaging one.
        assertEquals(true, all[4].positiveIntent!!.getBooleanExtra("MassDec", false))
        assertEquals("d-3", all[5].positiveIntent!!.getStringExtra("com.galritro.easy.docs.notification.id"))
        assertEquals("m-7", all[3].dismissIntent!!.getStringExtra("com.galritro.messaging.notification.id"))
    }

    @Test
    fun messagingTypeSetsDefaultsAndActionsAndSurvivesStorage() {
        // Each type maps to its notification type, auto-dismiss type, positive action and negative
        // action. Only NEED_ACK is NEGATIVE with an ack action, and only ROUTE_TO replaces reply
        // with route.to.
        val expected = mapOf(
            MessagingType.NEED_ACK to listOf(NotificationType.NEGATIVE, AutoDismissType.NO_LIST, "com.galritro.messaging.reply", "com.galritro.messaging.ack"),
            MessagingType.ROUTE_TO to listOf(NotificationType.POSITIVE, AutoDismissType.NEVER, "com.galritro.messaging.route.to", "com.galritro.messaging.ok"),
            MessagingType.NORMAL to listOf(NotificationType.POSITIVE, AutoDismissType.AUTO_DISMISS, "com.galritro.messaging.reply", "com.galritro.messaging.ok"))
        for ((type, want) in expected) {
            val m = messaging(type)
            assertEquals(type, want, listOf(m.type, m.autoDismissType, m.positiveIntent.action, m.negativeIntent.action))
            // The messaging type survives storage; blanking additionalConfig below loses it, so
            // the type is kept there.
            assertEquals(type, (m.toEntity().toData() as MessagingNotification).messagingType)
        }
        // A stored messaging entity with no type reads back as NORMAL; an unknown package gives nothing.
        val stored = messaging(MessagingType.ROUTE_TO).toEntity().apply { additionalConfig = "" }
        assertEquals(MessagingType.NORMAL, (stored.toData() as MessagingNotification).messagingType)
        // apply changes the same entity, so this is the blanked ROUTE_TO entity under a package
        // that no model claims.
        assertNull(stored.apply { packageName = "com.example.other" }.toData())
    }

    @Test
    fun geofenceWithoutAckHasNoPositiveActionAndBadConfigFallsBackToDefaults() {
        // copy with requiresAck false drops the positive ack intent altogether.
        assertNull(geofence.copy(requiresAck = false).positiveIntent)
        val entity = geofence.toEntity().apply { additionalConfig = "not json" }
        val read = entity.toData() as GeofenceNotification
        // Unparsable additionalConfig leaves the config-derived fields at empty strings, false and
        // 0. The body is stored outside that config and survives.
        assertEquals(listOf("", "", false, 0), listOf(read.documentRef, read.lat, read.requiresAck, read.interval))
        assertEquals("Entered depot", read.messageBody)
    }
}
