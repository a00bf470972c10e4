/*
 * Listens on the CommsThread's consume channel and turns each AMQP delivery into a CommsMessage
 * passed to comms.fireOnMessage. When the channel shuts down it posts RECONNECT to the thread's
 * handler. If that handler is null, the signal is only logged and no reconnect is requested.
 */
package com.galritro.apac.common.net

import com.rabbitmq.client.AMQP
import com.rabbitmq.client.DefaultConsumer
import com.rabbitmq.client.Envelope
import com.rabbitmq.client.ShutdownSignalException
import org.joda.time.DateTime
import timber.log.Timber

class CommsConsumer(val comms: CommsThread) : DefaultConsumer(comms.consumeChannel) {
    val TAG = "CommsConsumer"

    override fun handleDelivery(consumerTag: String?, envelope: Envelope?, properties: AMQP.BasicProperties?, body: ByteArray?) {
        // The exception is logged here and then rethrown, so the client library's own handling of
        // consumer errors still runs.
        try {
            comms.fireOnMessage(toCommsMessage(envelope, properties, body))
        } catch (e: Exception) {
            Timber.e(e, "Exception processing inbound message")
            throw e
        }
    }

    override fun handleShutdownSignal(consumerTag: String?, sig: ShutdownSignalException?) {
        Timber.e(sig, "Received AMQP shutdown signal - reconnecting")
        // The safe call means that without a handler no reconnect message is sent.
        comms.handler?.sendEmptyMessage(CommsThread.RECONNECT)
    }

    fun toCommsMessage(envelope: Envelope?, properties: AMQP.BasicProperties?, body: ByteArray?): CommsMessage {
        Timber.i("Received AMQP message: routing key '%s', redelivered %s".format(envelope?.routingKey, envelope?.isRedeliver))

        // If there are no headers or no messageId, calling toString() on null yields the text
        // "null", which becomes the message id.
        val message = CommsMessage(properties?.headers?.get(CommsConstants.AMQP_MESSAGE_ID).toString())
        // eventAt is the local time of receipt, not the time the message was sent.
        message.eventAt = DateTime.now().toString()
        message.routingKey = envelope?.routingKey
        message.headers = properties?.headers
        message.body = body

        return message
    }
}
