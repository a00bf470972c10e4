package com.galritro.apac.common.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.galritro.apac.common.device.Utils
import com.rabbitmq.client.AMQP
import com.rabbitmq.client.BuiltinExchangeType
import com.rabbitmq.client.Channel
import com.rabbitmq.client.Connection
import com.rabbitmq.client.ConnectionFactory
import timber.log.Timber
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * AMQP client thread: keeps one connection to the broker, consumes this device's queue and
 * publishes the app's messages. Connecting, publishing and reconnecting all run on this thread's
 * Looper, so publish() may be called from any thread; messages wait in a queue while offline.
 */
class CommsThread(app: Context, private val notify: CommsNotify) : Thread("CommsThread") {

    private val utils = Utils(app)
    /**
     * Lock-free, because publish() adds from any thread while flush() reads on this thread.
     */
    private val pending = ConcurrentLinkedQueue<CommsMessage>()
    private var connection: Connection? = null
    private var consumerTag: String? = null
    private var queue: String? = null
    /**
     * Set once onConnect reports registration sent, so later reconnects pass false.
     */
    private var registered = false

    /**
     * Used to consume and to publish.
     */
    lateinit var consumeChannel: Channel

    @Volatile
    var handler: Handler? = null

    init {
        // Must not keep a JVM (tests) alive; on a device it makes no difference.
        isDaemon = true
    }

    private val publisher = object : CommsPublisher {
        override fun publish(msg: CommsMessage) {
            pending.add(msg)
            // handler is null before run() prepares the Looper. The message then waits for the
            // flush at the next connect.
            handler?.post { flush() }
        }
    }

    override fun run() {
        Looper.prepare()
        // Only RECONNECT messages reach this callback; runnables posted by publish() run directly.
        handler = Handler(Looper.myLooper()!!) { m ->
            if (m.what == RECONNECT) reconnect()
            true
        }
        // The first connect runs on this thread before looping, so its retry is scheduled on this
        // Looper.
        reconnect()
        Looper.loop()
    }

    fun fireOnMessage(msg: CommsMessage) {
        // The config is stored before notify runs, so the app's handler reads the new values from
        // the store.
        if (msg.headers?.get(CommsConstants.AMQP_MESSAGE_TYPE)?.toString() == CONFIG_MESSAGE_TYPE) storeConfig(msg)
        notify.onMessage(msg)
    }

    /**
     * A CONFIG reply {"Services":[{"Code":"MASS","Settings":{"key":"value"}}]} is stored in the
     * config store under scope Code, where the settings' readers and observers see it.
     */
    private fun storeConfig(msg: CommsMessage) {
        // A missing body or Services array is ignored. A body that is not JSON throws
        // JSONException to the caller.
        val services = JSONObject(String(msg.body ?: return)).optJSONArray("Services") ?: return
        for (i in 0 until services.length()) {
            val service = services.getJSONObject(i)
            // Services without Settings are skipped.
            val settings = service.optJSONObject("Settings") ?: continue
            for (key in settings.keys()) {
                utils.setConfig(key = key, value = settings.getString(key), scope = service.getString("Code"), source = "SERVER")
            }
        }
    }

    /**
     * Drops any current connection, then connects again; on failure retries after RETRY_DELAY_MS.
     */
    private fun reconnect() {
        // Drops a scheduled retry, so an explicit reconnect and the timer do not both connect.
        handler?.removeMessages(RECONNECT)
        connection?.let { conn ->
            // Cancelled first so closing it does not signal the consumer to reconnect again.
            try { consumerTag?.let { consumeChannel.basicCancel(it) } } catch (e: Exception) { }
            // abort() closes without throwing, even when the connection is already broken.
            conn.abort()
            connection = null
            // Reported only when a connection existed, so failed retries never repeat
            // onDisconnect.
            notify.onDisconnect()
        }
        try {
            // Without a device id there is no queue name. The throw takes the retry path.
            val deviceQueue = utils.deviceImei()?.takeIf { it.isNotBlank() } ?: throw IOException("No device id yet")
            val factory = ConnectionFactory().apply {
                host = setting(HOST_KEY, "localhost")
                // A non-numeric port throws NumberFormatException and is retried like any connect
                // failure.
                port = setting(PORT_KEY, "5672").toInt()
                username = setting(USER_KEY, "guest")
                password = setting(PASSWORD_KEY, "guest")
                virtualHost = setting(VHOST_KEY, "/")
                // The client library's own recovery is off; reconnects go through this method
                // instead.
                isAutomaticRecoveryEnabled = false
            }
            val conn = factory.newConnection()
            connection = conn
            // A new channel is created on every connect. consumeChannel is lateinit, so it must
            // not be touched before the first connect.
            consumeChannel = conn.createChannel()
            consumeChannel.exchangeDeclare(EXCHANGE, BuiltinExchangeType.TOPIC, true)
            // Durable, not exclusive and not auto-deleted, so replies wait in the queue while the
            // device is offline.
            consumeChannel.queueDeclare(deviceQueue, true, false, false, null)
            // Declaring and binding the server queue here lets publishes be routed before the back
            // end has declared it.
            consumeChannel.queueDeclare(SERVER_QUEUE, true, false, false, null)
            consumeChannel.queueBind(SERVER_QUEUE, EXCHANGE, SERVER_BINDING)
            queue = deviceQueue
            // onInit comes before basicConsume, so the app holds a publisher before the first
            // message arrives.
            notify.onInit(publisher)
            // autoAck is true: a message counts as acknowledged on delivery and is not redelivered
            // if handling fails.
            consumerTag = consumeChannel.basicConsume(deviceQueue, true, CommsConsumer(this))
            Timber.i("AMQP connected to %s, consuming %s", factory.host, deviceQueue)
            // Registration is requested on each connect until onConnect first reports it sent.
            if (notify.onConnect(!registered)) registered = true
            // Sends everything queued while offline, oldest first.
            flush()
        } catch (e: Exception) {
            Timber.e(e, "AMQP connect failed, retrying in %d ms", RETRY_DELAY_MS)
            // Retries every RETRY_DELAY_MS (5 s) with no limit and no backoff.
            handler?.sendEmptyMessageDelayed(RECONNECT, RETRY_DELAY_MS)
        }
    }

    /**
     * Sends queued messages in order; a failed one stays queued for the next connection.
     */
    private fun flush() {
        // While offline, messages stay queued; reconnect calls flush once connected.
        if (connection?.isOpen != true) return
        while (true) {
            // peek now and poll only after success, so a failed message stays at the head and
            // order is kept.
            val msg = pending.peek() ?: return
            // The message's headers are copied, so the added ids do not change its own map.
            val headers = HashMap<String, Any?>(msg.headers ?: emptyMap())
            headers[CommsConstants.AMQP_MESSAGE_ID] = msg.messageId
            // queue is the device id; the back end replies to that queue name.
            headers[CommsConstants.AMQP_DEVICE_ID] = queue
            val props = AMQP.BasicProperties.Builder()
                .messageId(msg.messageId)
                .replyTo(queue)
                .contentType(headers[CommsConstants.AMQP_MESSAGE_FORMAT]?.toString() ?: CommsConstants.MIME_TYPE_JSON)
                .deliveryMode(2)
                .headers(headers)
                .build()
            try {
                // A null routing key publishes with "", which still reaches SERVER_QUEUE through
                // the "#" binding.
                consumeChannel.basicPublish(EXCHANGE, msg.routingKey ?: "", props, msg.body ?: ByteArray(0))
            } catch (e: Exception) {
                Timber.e(e, "AMQP publish failed")
                // Stops at the first failure, so later messages never overtake the failed one.
                return
            }
            pending.poll()
        }
    }

    /**
     * Config store first, then system property, then the default. For example, an unset amqp.port
     * gives 5672.
     */
    private fun setting(key: String, default: String): String =
        utils.getString("COMMON", key) ?: System.getProperty(key) ?: default

    /**
     * Routing: the device publishes every message to the topic exchange EXCHANGE with the
     * message's routing key ("<app>.<type>", e.g. "mass.reg", "mass.config", "mass.nmm"), and
     * SERVER_QUEUE is bound to it with "#". Each message carries the headers messageId and
     * deviceId and the property replyTo = the device queue. The device's own queue is named by
     * its device id (Utils.deviceImei()); the back end replies through the default exchange ("")
     * with that queue name as routing key, setting the messageType header.
     * The broker comes from config COMMON/<key> in the config store, else the system property
     * <key>, else localhost:5672 guest/guest vhost "/".
     */
    companion object {
        const val RECONNECT = 1
        const val RETRY_DELAY_MS = 5000L
        const val CONFIG_MESSAGE_TYPE = "transtech.config"
        const val EXCHANGE = CommsConstants.EXCHANGE_NGT
        const val SERVER_QUEUE = "ngt.server"
        const val SERVER_BINDING = "#"
        const val HOST_KEY = "amqp.host"
        const val PORT_KEY = "amqp.port"
        const val USER_KEY = "amqp.username"
        const val PASSWORD_KEY = "amqp.password"
        const val VHOST_KEY = "amqp.vhost"
    }
}
