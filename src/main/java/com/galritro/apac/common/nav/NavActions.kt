/*
 * Defines the string keys that intents and broadcasts use between the navigation service and its
 * callers. Most keys are built by adding a suffix to one of three prefixes derived from PACKAGE,
 * so changing PACKAGE renames all of those keys at once. Actions, broadcast events and extras
 * differ only by the ".action.", ".broadcast." or ".extra." segment and their suffix.
 */
package com.galritro.apac.common.nav

const val PACKAGE = "com.galritro.apac.smartnav3d"
/**
 * ACTION_START_SERVICE, for example, becomes
 * "com.galritro.apac.smartnav3d.action.start_service".
 */
const val ACTION_PREFIX = PACKAGE + ".action."
/**
 * Broadcast keys take upper-case suffixes, e.g. EVENT_ACTION_APP_EXIT becomes
 * "com.galritro.apac.smartnav3d.broadcast.APP_EXIT".
 */
const val BROADCAST_PREFIX = PACKAGE + ".broadcast."
const val EXTRA_PREFIX = PACKAGE + ".extra."

/**Navigation Actions*/
const val ACTION_START_SERVICE = ACTION_PREFIX + "start_service"
const val ACTION_STOP_SERVICE = ACTION_PREFIX + "stop_service"
const val ACTION_NAVIGATE_TO = ACTION_PREFIX + "navigate_to"
const val ACTION_VEHICLE_TYPE_CHANGED = ACTION_PREFIX + "vehicle_changed"
const val ACTION_SPEED_LIMIT = ACTION_PREFIX + "speed_limit"
const val ACTION_NOTIFICATION_CLEARED = ACTION_PREFIX + "notification_cleared"
const val ACTION_START_INIT = ACTION_PREFIX + "start_init"
const val ACTION_FINISH_INIT = ACTION_PREFIX + "finish_init"
/**
 * CLOSE_NAV and the service up/down events are built on the action prefix, not the broadcast one,
 * so a receiver must match their ".action." form.
 */
const val CLOSE_NAV = ACTION_PREFIX + "close_nav"
const val EVENT_ACTION_SERVICE_UP = ACTION_PREFIX + "service_up"
const val EVENT_ACTION_SERVICE_DOWN = ACTION_PREFIX + "service_down"


// Launch mode extras
const val EXTRA_MODE_SKIP_LOADING = EXTRA_PREFIX + "skip.loading"
/**
 * Dotted suffixes stay as written, e.g. EXTRA_MODE_INIT_ONLY becomes
 * "com.galritro.apac.smartnav3d.extra.init.only".
 */
const val EXTRA_MODE_INIT_ONLY = EXTRA_PREFIX + "init.only"
const val EXTRA_MODE_LAUNCHING_WITH_MAP_UPDATE = EXTRA_PREFIX + "launching.with.map.update"

const val ACTION_MAP_UPDATE_DISPLAY_DIALOG = ACTION_PREFIX + "update.maps"
const val ACTION_START_DOWNLOAD_MAPS = ACTION_PREFIX + "start.download.maps"

const val ACTION_MAP_UPDATE_SHOW_MESSAGE = ACTION_PREFIX + "show.msg"
const val ACTION_WIFI_CONNECTED_SHOW_MAP_UPDATE_PROMPT = ACTION_PREFIX + "wifi.connected.show.map.update.prompt"
const val ACTION_WIFI_DISCONNECTED_SHOW_MAP_UPDATE_PROMPT = ACTION_PREFIX + "wifi.disconnected.show.map.update.prompt"


// Broadcast Actions
const val EVENT_ACTION_CONTEXT_MENU = BROADCAST_PREFIX + "CONTEXT_MENU"
const val EVENT_ACTION_EXIT_MENU = BROADCAST_PREFIX + "EXIT_MENU"
const val EVENT_ACTION_APP_STARTED = BROADCAST_PREFIX + "APP_STARTED"
const val EVENT_ACTION_APP_RESET = BROADCAST_PREFIX + "APP_RESET"
const val EVENT_ACTION_APP_EXIT = BROADCAST_PREFIX + "APP_EXIT"
const val INTENT_ACTION_DESTROYED = BROADCAST_PREFIX + "DESTROYED"
const val INTENT_ACTION_GPS_CLOSED = BROADCAST_PREFIX + "GPS_CLOSED"
const val INTENT_ACTION_NO_DRIVE = BROADCAST_PREFIX + "NO_DRIVE"
const val INTENT_ACTION_NO_SDCARD = BROADCAST_PREFIX + "NO_SDCARD"

const val EXTRA_CURRENT_SPEED_LIMIT = EXTRA_PREFIX + "current_limit"
const val SPEED_LIMIT_UNAVAILABLE = 1030

/**
 * Keys from here to EXTRA_MSG_RESTART_REASON that are not built on EXTRA_PREFIX are plain literals
 * such as "lat", used exactly as given.
 */
const val EXTRA_NAVIGATE = "navigate"

const val EXTRA_MSG = EXTRA_PREFIX + "msg"
const val EXTRA_MSG_TITLE = EXTRA_PREFIX + "title"
const val EXTRA_MSG_TIMEOUT = EXTRA_PREFIX + "timeout"
const val EXTRA_LAT = "lat"
const val EXTRA_LON = "lon"
const val EXTRA_MSG_MAP_UPDATE_NOTIFICATION = "map.update.notification"
const val EXTRA_MSG_RESTART_REASON = "restart.reason"


// Sygic custom button constants
const val CONST_PREFIX = "com.galritro.apac.smartnav3d.const."
const val SYGIC_CUSTOM_RESET_BTN = CONST_PREFIX + "custom_reset"
const val SYGIC_CUSTOM_EXIT_BTN = CONST_PREFIX + "custom_exit"
