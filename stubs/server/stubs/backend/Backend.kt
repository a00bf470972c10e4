// Stand-in for the fleet's back-end server (which can't be had here). It talks to the app only
// through the AMQP broker, on CommsThread's own exchange/queue design: it consumes the server
// queue (CommsThread.SERVER_QUEUE, bound to CommsThread.EXCHANGE with "#") and replies through
// the default exchange to the device queue named in replyTo, with the messageType header set.
// - CONFIG: answers with the settings of the requested services from stubs/data/backend-config.json
//   ({"SERVICE": {"key": "value"}}), as {"RecordType":"CONFIG","Services":[{"Code","Settings":{...}}]}.
// - VT-MFT: compares the ids and versions the device holds with stubs/data/vehicle-types.json and
//   answers "Types": ADD what the device lacks, UPDATE what it holds in an older version, DELETE
//   what the server no longer has.
// - Every message it receives (REG, CONFIG, VT-MFT, NMM, AR, DE, ...) is kept in [received] (the
//   JSON bodies, each with its RecordType) and appended as one JSON line to the log file.
// Use: val backend = Backend.start(); ...; backend.received("REG", deviceId); backend.stop()
package stubs.backend

import com.galritro.apac.common.net.CommsConstants
import com.galritro.apac.common.net.CommsThread
import com.rabbitmq.client.AMQP
import com.rabbitmq.client.BuiltinExchangeType
import com.rabbitmq.client.Channel
import com.rabbitmq.client.Connection
import com.rabbitmq.client.ConnectionFactory
import com.rabbitmq.client.DefaultConsumer
import com.rabbitmq.client.Envelope
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class Backend private constructor(
    private val connection: Connection,
    private val channel: Channel,
    private val configFile: File,
    private val typesFile: File,
    val logFile: File
) {
    /** Bodies of every message received so far, in order of arrival. */
    val received: MutableList<JSONObject> = CopyOnWriteArrayList()

    /** The received bodies with this RecordType (and DeviceId, when given). */
    fun received(recordType: String, deviceId: String? = null): List<JSONObject> = received.filter {
        it.optString("RecordType") == recordType && (deviceId == null || it.optString("DeviceId") == deviceId)
    }

    fun stop() {
        runCatching { connection.close() }
    }

    private fun onMessage(envelope: Envelope, props: AMQP.BasicProperties, body: ByteArray) {
        val json = runCatching { JSONObject(String(body)) }.getOrElse { JSONObject().put("Raw", String(body)) }
        val messageType = props.headers?.get(CommsConstants.AMQP_MESSAGE_TYPE)?.toString()
        received.add(json)
        synchronized(logFile) {
            logFile.parentFile?.mkdirs()
            logFile.appendText(JSONObject().put("receivedAt", OffsetDateTime.now().toString())
                .put("routingKey", envelope.routingKey).put("messageType", messageType)
                .put("body", json).toString() + "\n")
        }
        val replyTo = props.replyTo ?: props.headers?.get(CommsConstants.AMQP_DEVICE_ID)?.toString() ?: return
        when (json.optString("RecordType")) {
            "CONFIG" -> reply(replyTo, CommsThread.CONFIG_MESSAGE_TYPE, configReply(json))
            "VT-MFT" -> reply(replyTo, "transtech.vehicleconfig", manifestReply(json))
        }
    }

    private fun configReply(request: JSONObject): JSONObject {
        val settings = JSONObject(configFile.readText())
        val services = JSONArray()
        val asked = request.optJSONArray("Services") ?: JSONArray()
        for (i in 0 until asked.length()) {
            val code = asked.getJSONObject(i).getString("Code")
            services.put(JSONObject().put("Code", code).put("Settings", settings.optJSONObject(code) ?: JSONObject()))
        }
        return JSONObject().put("RecordType", "CONFIG").put("DeviceId", request.opt("DeviceId"))
            .put("EventDateTime", OffsetDateTime.now().toString()).put("Services", services)
    }

    private fun manifestReply(request: JSONObject): JSONObject {
        val serverTypes = JSONArray(typesFile.readText())
        // What the device holds, by (vehicle config id, mass config id): an absent mass config is -1.
        val held = HashMap<Pair<Int, Int>, Pair<Int, Int>>()
        val manifest = request.optJSONArray("Types") ?: JSONArray()
        for (i in 0 until manifest.length()) {
            val t = manifest.getJSONObject(i)
            held[t.getInt("Id") to t.optInt("MassConfigId", -1)] = t.optInt("Version", -1) to t.optInt("MassConfigVersion", -1)
        }
        val commands = JSONArray()
        val onServer = HashSet<Pair<Int, Int>>()
        for (i in 0 until serverTypes.length()) {
            val type = serverTypes.getJSONObject(i)
            val key = type.getInt("id") to type.optInt("massConfigId", -1)
            onServer.add(key)
            val versions = held[key]
            val command = when {
                versions == null -> "ADD"
                versions.first < type.optInt("version", -1) || versions.second < type.optInt("massConfigVersion", -1) -> "UPDATE"
                else -> null
            }
            if (command != null) commands.put(JSONObject().put("Command", command).put("Type", type))
        }
        for (key in held.keys - onServer) {
            commands.put(JSONObject().put("Command", "DELETE")
                .put("Type", JSONObject().put("id", key.first).put("massConfigId", key.second)))
        }
        return JSONObject().put("RecordType", "VT-MFT").put("DeviceId", request.opt("DeviceId"))
            .put("EventDateTime", OffsetDateTime.now().toString()).put("Types", commands)
    }

    private fun reply(deviceQueue: String, messageType: String, body: JSONObject) {
        val messageId = UUID.randomUUID().toString()
        val props = AMQP.BasicProperties.Builder()
            .messageId(messageId)
            .contentType(CommsConstants.MIME_TYPE_JSON)
            .headers(mapOf(
                CommsConstants.AMQP_MESSAGE_ID to messageId,
                CommsConstants.AMQP_MESSAGE_TYPE to messageType,
                CommsConstants.AMQP_MESSAGE_VERSION to "1.0.0"))
            .build()
        synchronized(channel) { channel.basicPublish("", deviceQueue, props, body.toString().toByteArray()) }
    }

    companion object {
        /**
         * Connects to the broker (system properties amqp.host/amqp.port/amqp.username/amqp.password/
         * amqp.vhost, else localhost:5672 guest/guest "/", as CommsThread) and starts answering.
         * Data files are read on each request, so a test may change them between requests.
         */
        @JvmStatic
        @JvmOverloads
        fun start(
            dataDir: File = File(System.getProperty("backend.data", "stubs/data")),
            logFile: File = File(System.getProperty("backend.log", "target/backend-received.jsonl")),
            configFile: File = File(dataDir, "backend-config.json"),
            typesFile: File = File(dataDir, "vehicle-types.json")
        ): Backend {
            val factory = ConnectionFactory().apply {
                host = System.getProperty(CommsThread.HOST_KEY, "localhost")
                port = System.getProperty(CommsThread.PORT_KEY, "5672").toInt()
                username = System.getProperty(CommsThread.USER_KEY, "guest")
                password = System.getProperty(CommsThread.PASSWORD_KEY, "guest")
                virtualHost = System.getProperty(CommsThread.VHOST_KEY, "/")
            }
            val connection = factory.newConnection("backend stand-in")
            val channel = connection.createChannel()
            channel.exchangeDeclare(CommsThread.EXCHANGE, BuiltinExchangeType.TOPIC, true)
            channel.queueDeclare(CommsThread.SERVER_QUEUE, true, false, false, null)
            channel.queueBind(CommsThread.SERVER_QUEUE, CommsThread.EXCHANGE, CommsThread.SERVER_BINDING)
            val backend = Backend(connection, channel, configFile, typesFile, logFile)
            channel.basicConsume(CommsThread.SERVER_QUEUE, true, object : DefaultConsumer(channel) {
                override fun handleDelivery(tag: String, envelope: Envelope, props: AMQP.BasicProperties, body: ByteArray) {
                    runCatching { backend.onMessage(envelope, props, body) }.onFailure { it.printStackTrace() }
                }
            })
            return backend
        }
    }
}
