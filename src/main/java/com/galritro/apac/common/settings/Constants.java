/*
 * Holds the fixed strings shared across the app: intent action names, intent extra keys, Wi-Fi
 * result codes and an admin password key with its default. Each is a public static final String
 * set from a literal, so Java treats it as a compile-time constant and copies its value into every
 * class that uses it. Changing a value therefore takes effect only in classes that are recompiled.
 */
package com.galritro.apac.common.settings;

public class Constants {
    /**
     * Unlike the messaging, geofence and other actions below, this value carries the extra "apac"
     * segment after "com.galritro".
     */
    public static final String ACTION_COMMON_SETTINGS_CHANGED = "com.galritro.apac.settings.action.changed";

    /**
     * Each of these four codes has the same text as its constant name, so the value and the name
     * can be used interchangeably when searching logs or comparing strings.
     */
    public static final String WIFI_ALREADY_CONNECTED = "WIFI_ALREADY_CONNECTED";
    public static final String WIFI_CONNECTION_REQUESTED = "WIFI_CONNECTION_REQUESTED";
    public static final String WIFI_SSID_NOT_FOUND = "WIFI_SSID_NOT_FOUND";
    public static final String WIFI_UNABLE_TO_FIND_SECURITY_TYPE = "WIFI_UNABLE_TO_FIND_SECURITY_TYPE";

    public static final String DEFAULT_ADMIN_PASSWORD = "000000000";
    /**
     * ADMIN_PASSWORD is a dotted key string, while DEFAULT_ADMIN_PASSWORD is a value string and
     * not a key, so the two must not be swapped.
     */
    public static final String ADMIN_PASSWORD = "admin.password";
    public static final String LOGIN_EXTRA_DIRECT_VEHICLE_SELECTION = "login.direct.vehicle.selection";

    /**
     * The prefixes are not uniform. Some extras start with "com.galritro.", others with
     * "galritro.", and EXTRA_DOCUMENT_ID has no prefix at all. Match the exact strings
     * rather than rebuilding them from a shared prefix.
     */
    public static final String EXTRA_NOTIFICATION_DATA = "com.galritro.notification.data";
    /**
     * These three share the "galritro.notification" stem with EXTRA_NOTIFICATION_DATA, but they
     * lack its leading "com." segment.
     */
    public static final String EXTRA_NOTIFICATION_IS_NEW_INIT = "galritro.notification.is.new.init";
    public static final String EXTRA_NOTIFICATION_HAS_SOUND = "galritro.notification.has.sound";
    public static final String EXTRA_NOTIFICATION_TEXT_TO_SPEECH = "galritro.notification.text.to.speech";

    /**
     * Each messaging action has its own distinct value, so a receiver can tell reply, acknowledge,
     * dismiss, route-to and ok apart by exact string comparison.
     */
    public static final String ACTION_MESSAGING_NOTIFICATION = "com.galritro.messaging.notification";
    public static final String ACTION_MESSAGING_NOTIFICATION_REPLY = "com.galritro.messaging.reply";
    public static final String ACTION_MESSAGING_NOTIFICATION_ACKNOWLEDGE = "com.galritro.messaging.ack";
    public static final String ACTION_MESSAGING_NOTIFICATION_DISMISS = "com.galritro.messaging.dismiss";
    public static final String ACTION_MESSAGING_NOTIFICATION_ROUTE_TO = "com.galritro.messaging.route.to";
    public static final String ACTION_MESSAGING_NOTIFICATION_OK = "com.galritro.messaging.ok";

    /**
     * This value extends ACTION_MESSAGING_NOTIFICATION with ".id", so a prefix match on the action
     * string would also match this extra key.
     */
    public static final String EXTRA_MESSAGING_NOTIFICATION_ID = "com.galritro.messaging.notification.id";

    public static final String ACTION_GEOFENCE_NOTIFICATION = "com.galritro.geofence.notification";
    public static final String ACTION_GEOFENCE_NOTIFICATION_ACKNOWLEDGE = "com.galritro.geofence.ack";
    public static final String ACTION_GEOFENCE_NOTIFICATION_DISMISS = "com.galritro.geofence.dismiss";

    /**
     * Only the ID, message and created-at keys keep the "notification" segment; the other geofence
     * extras go straight from "geofence" to their field name.
     */
    public static final String EXTRA_GEOFENCE_NOTIFICATION_ID = "com.galritro.geofence.notification.id";
    public static final String EXTRA_GEOFENCE_NOTIFICATION_LAT = "com.galritro.geofence.lat";
    public static final String EXTRA_GEOFENCE_NOTIFICATION_LNG = "com.galritro.geofence.lng";
    public static final String EXTRA_GEOFENCE_NOTIFICATION_REQUIRES_ACK = "com.galritro.geofence.requires.ack";
    public static final String EXTRA_GEOFENCE_NOTIFICATION_DOCUMENT_REF = "com.galritro.geofence.document.ref";
    public static final String EXTRA_GEOFENCE_NOTIFICATION_NAVIGATE = "com.galritro.geofence.navigate";
    public static final String EXTRA_GEOFENCE_NOTIFICATION_MESSAGE = "com.galritro.geofence.notification.message";
    /**
     * The constant name says CREATE_AT, but the stored key reads "created.at".
     */
    public static final String EXTRA_GEOFENCE_NOTIFICATION_CREATE_AT = "com.galritro.geofence.notification.created.at";
    public static final String EXTRA_GEOFENCE_NOTIFICATION_PRETRIP_REF = "com.galritro.geofence.pretrip.ref";
    public static final String EXTRA_GEOFENCE_NOTIFICATION_ONLY_ON_IGNITION = "com.galritro.geofence.only.on.ignition";
    public static final String EXTRA_GEOFENCE_NOTIFICATION_INTERVAL = "com.galritro.geofence.interval";
    public static final String EXTRA_GEOFENCE_NOTIFICATION_EXTRA_DATA = "com.galritro.geofence.extra.data";

    public static final String ACTION_EASY_DOCS_NOTIFICATION = "com.galritro.easy.docs.notification";
    public static final String ACTION_EASY_DOCS_NOTIFICATION_ACKNOWLEDGE = "com.galritro.easy.docs.ack";
    public static final String ACTION_EASY_DOCS_NOTIFICATION_CANCEL = "com.galritro.easy.docs.cancel";
    /**
     * The easy-docs notification ID below keeps the full "com.galritro.easy.docs" form, unlike
     * this extra.
     */
    public static final String EXTRA_DOCUMENT_ID = "extra.document.id";
    public static final String EXTRA_EASY_DOCS_NOTIFICATION_ID = "com.galritro.easy.docs.notification.id";

    public static final String ACTION_IAP_NOTIFICATION = "com.galritro.iap.notification";
    public static final String ACTION_IAP_NOTIFICATION_DISMISS = "com.galritro.iap.dismiss";
    public static final String ACTION_IAP_NOTIFICATION_DECLARE = "com.galritro.iap.declare";

    public static final String ACTION_EWD_NOTIFICATION = "com.galritro.ewd.notification";
    public static final String ACTION_EWD_NOTIFICATION_DISMISS = "com.galritro.ewd.dismiss";

    /**
     * The value ends in "lock.mode" and does not echo the constant's name, so a search for the
     * name's words will not find it in logged intents.
     */
    public static final String ACTION_EWD_LOCK_DOWN_HOME_EXIT = "com.galritro.ewd.lock.mode";

    public static final String ACTION_SHELL_NOTIFICATION = "com.galritro.shell.notification";
    public static final String ACTION_SHELL_REMOVE_NOTIFICATION = "com.galritro.shell.remove.notification";
    /**
     * Although it is named as an action, this string follows the same dotted pattern as the shell
     * notification actions above it.
     */
    public static final String ACTION_SHELL_AUTO_REMOVE_NOTIFICATION_DELAY = "com.galritro.shell.auto.remove.notification.delay";

    public static final String ACTION_SMARTNAV_NOTIFICATION = "com.galritro.smartnav.notification";
    public static final String ACTION_SMARTNAV_NOTIFICATION_DISMISS = "com.galritro.smartnav.dismiss";

}
