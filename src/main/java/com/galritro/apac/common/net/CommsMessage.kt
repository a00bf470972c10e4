package com.galritro.apac.common.net

/**
 * One AMQP message, inbound or outbound.
 */
class CommsMessage(val messageId: String) {
    /**
     * All fields start null. CommsThread sends a null body as empty bytes and a null routing key
     * as "".
     */
    var body: ByteArray? = null
    var headers: Map<String, Any?>? = null
    var routingKey: String? = null
    var eventAt: String? = null
}
