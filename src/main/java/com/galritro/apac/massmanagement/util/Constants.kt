/*
 * Shared constants for the mass management service: a service code, two fragment identifiers, keys
 * for persisted vehicle selections, configuration keys read by MassSettings, names used in
 * declaration event entries, and vehicle configuration part types.
 */
package com.galritro.apac.massmanagement.util

/**
 * Service related keys
 */
const val SERVICE_CODE = "MASS"

const val MASS_FRAGMENT = 1001
const val MASS_HISTORY_FRAGMENT = 1002

/**
 * A value stored under one of these keys can only be found again while the key string stays the
 * same.
 */
const val PERSISTED_VEHICLE = "persisted.vehicle"
const val PERSISTED_VEHICLE_REGO = "persisted.vehicle.rego"
const val PERSISTED_VEHICLE_STATE = "persisted.vehicle.state"
const val PERSISTED_VEHICLE_SCHEME = "persisted.vehicle.scheme"
const val PERSISTED_MASS_CONFIG_ID = "persisted.mass.config.id"
const val PERSISTED_AXLE_TYPE_ID = "persisted.axle.type.id"
const val PERSISTED_VEHICLE_TYPE_ID = "persisted.vehicle.type.id"

/**
 * MassSettings supplies defaults for four of these keys: the unit list, 10 history records, and
 * true for manual entry and location buttons; MM_FETCH_MASS_FROM_SCALES has no default, so
 * getBoolean gives false when no row is stored.
 */
const val MM_ALLOW_MANUAL_MASS_ENTRY = "mm.mass.manual"
const val MM_AVAILABLE_UNITS = "mm.available.units"
const val MM_FETCH_MASS_FROM_SCALES = "mm.mass.scales"
const val MM_MAX_HISTORY_RECORDS = "mm.max.history.records"
const val MM_SHOW_LOCATIONS_BUTTONS = "mm.show.locations.buttons"

const val DECLARATION_EVENT_DECLARED_REGO = "VehicleRegistration"
const val DECLARATION_AXLES = "Axles"
const val DECLARATION_EVENT_QTY_TYPE = "QtyType"
const val DECLARATION_EVENT_QTYS = "Qtys"
const val DECLARATION_EVENT_QTY = "Qty"
const val DECLARATION_EVENT_UNIT = "Unit"
const val DECLARATION_EVENT_REFERENCE = "Reference"
const val DECLARATION_EVENT_TRAILER_IDS = "TrailerIds"
const val DECLARATION_EVENT_MASS_CONFIG_ID = "MassConfigurationId"
const val DECLARATION_EVENT_AXLE_MISMATCH = "AxleMisMatch"
const val DECLARATION_EVENT_VEH_SELECTED_SCHEME = "Scheme"
const val DECLARATION_EVENT_VEH_SELECTED_TYPE = "SelectedType"
const val DECLARATION_EVENT_ALTERED = "Altered"
const val DECLARATION_EVENT_OVER_LIMIT = "OverLimit"
/**
 * These two are lowercase values for the QtyType entry, not key names like the capitalized
 * constants around them.
 */
const val DECLARATION_EVENT_QTY_TYPE_GROUP = "group"
const val DECLARATION_EVENT_QTY_TYPE_SINGLE = "single"
const val DECLARATION_EVENT_DECLARED_STATE = "VehicleState"
const val DECLARATION_EVENT_DRIVER_ID = "DriverId"
const val DECLARATION_EVENT_GROUP_NUMBER = "GrpNo"
const val DECLARATION_EVENT_START_LOC = "StartLoc"
const val DECLARATION_EVENT_END_LOC = "EndLoc"
const val DECLARATION_EVENT_VEH_VERSION = "Version"
const val DECLARATION_EVENT_VEH_TYPE = "VehicleType"
const val DECLARATION_EVENT_VEH_TYPE_ID = "Id"

/**
 * These lowercase strings differ from the capitalized Reference, StartLoc and EndLoc declaration
 * names, so the two sets are not interchangeable.
 */
const val REFERENCE = "reference"
const val STARTLOC = "startloc"
const val ENDLOC = "endloc"

//Vehicle config types
const val VEH_CONFIG_VEH_TYPE_CAB = "cab"
const val VEH_CONFIG_VEH_TYPE_TWIN_CAB = "twin_cab"
const val VEH_CONFIG_VEH_TYPE_STEER_WHEEL = "steer_wheel"
const val VEH_CONFIG_VEH_TYPE_TWIN_STEER_WHEEL = "twin_steer_wheel"
const val VEH_CONFIG_VEH_TYPE_TRAILER = "trailer"
const val VEH_CONFIG_VEH_TYPE_HITCH_A = "hitch_a"
const val VEH_CONFIG_VEH_TYPE_WHEELS = "wheels"
const val VEH_CONFIG_VEH_TYPE_HITCH_B = "hitch_b"
const val VEH_CONFIG_VEH_TYPE_RIGID_CAB = "rigid_cab"
/**
 * This "wheel" differs from VEH_CONFIG_VEH_TYPE_WHEELS "wheels" by one letter only.
 */
const val VEH_CONFIG_VEH_TYPE_SINGLE_WHEEL = "wheel"
