package com.galritro.apac.common.messaging

/**
 * Values of a messaging notification's messagingType.
 */
object MessagingType {
    /**
     * const, so Java sees these as static final strings to compare messagingType against.
     */
    const val NEED_ACK = "NEED_ACK"
    const val ROUTE_TO = "ROUTE_TO"
    const val NORMAL = "NORMAL"
}
