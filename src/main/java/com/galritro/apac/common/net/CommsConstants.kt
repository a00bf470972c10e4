/*
 * Gathers the fixed strings and numbers used on the wire and in intents: AMQP header names,
 * message-type values, MIME types, exchange names, JSON body keys, record-type codes, IVU action
 * and extra keys, alarm codes and an API response enum. CommonProtocol writes header names such as
 * AMQP_APPLICATION_NAME and body keys such as COMMS_RECORD_TYPE_FIELD, and CommsConsumer reads
 * AMQP_MESSAGE_ID from inbound headers. Because these values are what peers see, renaming a
 * constant is harmless but changing its value alters the message format.
 */
package com.galritro.apac.common.net

object CommsConstants {
    const val API_REFERRER = "galritro.com"

    const val AMQP_DEVICE_ID = "deviceId"
    const val AMQP_COMPANY_SLUG = "companySlug"
    const val AMQP_API_KEY = "apiKey"

    /**
     * These are header keys in a message's headers map, such as the applicationName and
     * messageType entries that CommonProtocol sets.
     */
    const val AMQP_MESSAGE_ID = "messageId"
    const val AMQP_CORRELATION_ID = "correlationId"
    const val AMQP_APPLICATION_NAME = "applicationName"
    const val AMQP_APPLICATION_VERSION = "applicationVersion"
    const val AMQP_MESSAGE_TYPE = "messageType"
    const val AMQP_MESSAGE_VERSION = "messageVersion"
    const val AMQP_MESSAGE_FORMAT = "messageFormat"
    const val AMQP_REDELIVERED = "redelivered"
    const val AMQP_REFERENCE_KEY = "referenceKey"

    const val AMQP_EXCHANGE_NAME = "exchangeName"
    const val AMQP_ROUTING_KEY = "routingKey"
    const val AMQP_ONE_WAY = "httpOneWay"
    const val AMQP_HTTP_METHOD = "httpMethod"

    const val AMQP_USER_ID = "userId"
    const val AMQP_VEHICLE_ID = "vehicleId"

    /**
     * These values go under the AMQP_MESSAGE_TYPE header. Registration uses a literal reg type of
     * the same form instead of a constant here.
     */
    const val AMQP_MSG_TYPE_CSR = "transtech.csr"
    const val AMQP_MSG_TYPE_POS_RECORD = "transtech.pr2"
    const val AMQP_MSG_TYPE_SUM = "transtech.sum"
    const val AMQP_MSG_TYPE_IOR = "transtech.ior"
    const val AMQP_MSG_TYPE_GEOFENCE = "transtech.geofence"
    const val AMQP_MSG_TYPE_ALARM_RECORD = "transtech.ar"
    const val AMQP_MSG_TYPE_ROUTE_TRIP = "transtech.trip"
    const val AMQP_MSG_TYPE_GEOFENCE_SPEED_EVENT = "transtech.geo-se"
    const val AMQP_MSG_TYPE_SPEED_EVENT = "transtech.se"

    /**
     * These values go under the AMQP_MESSAGE_FORMAT header, and mdmResponse sends MIME_TYPE_JSON.
     */
    const val MIME_TYPE_JSON = "application/json"
    const val MIME_TYPE_CBOR = "application/cbor"
    const val MIME_TYPE_CBORGZIP = "application/cbor+gzip"

    /**
     * EXCHANGE_MDM is sent under the exchangeName header by mdmResponse.
     */
    const val EXCHANGE_NGT = "NGT"
    const val EXCHANGE_MDM = "MDM"

    /**
     * These are JSON body keys. RecordType holds values such as REG, CONFIG or the codes below.
     */
    const val COMMS_RECORD_TYPE_FIELD = "RecordType"
    const val COMMS_DRIVER_ID_FIELD = "DriverId"
    const val COMMS_EVENT_DATE_TIME_FIELD = "EventDateTime"

    const val COMMS_EVENT_TYPE_DRIVER = "DE"
    const val COMMS_EVENT_TYPE_SUM_RECORD = "SUM"
    const val COMMS_EVENT_TYPE_IO_RECORD = "IOR"
    const val COMMS_EVENT_TYPE_POSITION_RECORD = "PR"

    const val EXTRA_EXTERNAL_USER_ID = "EXTRA_EXTERNAL_USER_ID"
    const val EXTRA_EXTERNAL_VEHICLE_REGO = "EXTRA_EXTERNAL_VEHICLE_REGO"
    const val EXTRA_EXTERNAL_VEHICLE_STATE = "EXTRA_EXTERNAL_VEHICLE_STATE"

    const val EXTRA_CHK_NAME = "EXTRA_CHK_NAME"
    const val EXTRA_CHK_ID = "EXTRA_CHK_ID"

    // Alarm record codes
    const val AR_CODE_DEVICE_SHUTDOWN = 1001
    /**
     * The alarm codes are not contiguous, so they cannot be derived by arithmetic from one
     * another.
     */
    const val AR_CODE_VEHICLE_MOVING = 1002
    const val AR_CODE_IAP_USER_PROMPT = 1004
    const val AR_CODE_VEHICLE_MOVING_LOG_OFF_BREACH = 1005
    const val AR_CODE_SHUTDOWN_ON_HIGH_TEMP = 1008
    const val AR_CODE_DEVICE_START_UP_AFTER_HARD_RESET = 1012
    const val AR_CODE_DEVICE_START_UP = 1013
    const val AR_CODE_MASS_OVERWEIGHT = 1016
    const val AR_CODE_APP_DOWNLOAD_INSTALL_FAILED = 1017

    const val PTC_RECORD_TYPE_ATTACH = "PTC-ATCH"

    /**
     * Same value as COMMS_RECORD_TYPE_FIELD, so changing one of these alone splits the message format.
     */
    const val MSG_RECORD_TYPE = "RecordType"
    /**
     * Every builder in CommonProtocol writes utils.deviceImei() under this key.
     */
    const val MSG_DEVICE_ID = "DeviceId"

    const val IVU_SEND_MSG_ACTION = "com.galritro.ivu.action.SEND_MSG"
    /**
     * Both extras are built from this prefix, giving ivu.request.extra for outbound and
     * ivu.response.extra for inbound, so changing the prefix changes both.
     */
    const val IVU_INBOUND_MSG_PREFIX = "ivu."
    const val IVU_OUTBOUND_MSG_EXTRA = "${IVU_INBOUND_MSG_PREFIX}request.extra"
    const val IVU_INBOUND_MSG_EXTRA = "${IVU_INBOUND_MSG_PREFIX}response.extra"

    /**
     * registrationReq checks whether this package is installed to choose the iFace key names over
     * the Device ones.
     */
    const val IVU_SHELL_PACKAGE_NAME = "com.galritro.apac.shell"

    public enum class ApiResponseCodes {
        SUCCESS,
        EMPTY_RESPONSE,
        CONFLICT,
        UNAUTHORIZED,
        COMMS_ERROR
    }
}
