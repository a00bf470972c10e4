/*
 * Shared string constants, named as actions, for driver login and logout, vehicle updates and
 * info, plus an external PIN key.
 */
package com.galritro.apac.common.login

const val TN_EXTERNAL_PIN = "com.galritro.external.pin"

const val TN_ACTION = "com.galritro.action"
const val TN_ACTION_INFO = "com.galritro.action.info"
const val TN_ACTION_VEHICLE_UPDATED = "com.galritro.action.vehicle.updated"

const val ACTION_DRIVER_LOGGED_IN = "com.galritro.user.logged.in"
const val ACTION_DRIVER_LOGGED_OUT = "com.galritro.user.logged.out"
