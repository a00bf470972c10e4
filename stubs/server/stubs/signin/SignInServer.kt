// Stand-in for the NextGen sign-in service, the REST server behind driver sign-in, password change
// and vehicle lookup (the app's common/authentication/UserRemoteService.kt and VehicleRemoteService.kt).
// Plain HTTP on 127.0.0.1; point the app at it with the system property galritro.nextgen.endpoint = url.
package stubs.signin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

/**
 * Users come from [usersFile] ({"maxAttempts": n, "users": [{username, password, id, firstName, ...}]}),
 * vehicles from [vehiclesFile] ({"apiKey": key, "vehicles": [{id, name, registration, registrationState}]}).
 * Passwords, failed attempts and tokens are kept in memory while it runs.
 */
class SignInServer(usersFile: File, vehiclesFile: File, port: Int = 0) : AutoCloseable {
    private val users: JsonObject = JsonParser.parseString(usersFile.readText()).asJsonObject
    private val vehicles: JsonObject = JsonParser.parseString(vehiclesFile.readText()).asJsonObject
    private val maxAttempts = users["maxAttempts"].asInt
    private val failed = HashMap<String, Int>()
    private val tokens = HashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Base URL ending in "/", as EndPoints hands it to Retrofit. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                reply(ex, 400, JsonObject().apply { addProperty("error", e.toString()) })
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun user(name: String?): JsonObject? =
        users["users"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["username"].asString == name }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trimStart('/')
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        when {
            ex.requestMethod == "POST" && path == "auth" -> login(ex)
            ex.requestMethod == "POST" && path == "auth/pwd" -> changePassword(ex)
            ex.requestMethod == "GET" && path.startsWith("vehicles") -> {
                if (ex.requestHeaders.getFirst("apiKey") != vehicles["apiKey"].asString) return reply(ex, 401, JsonObject())
                val all = vehicles["vehicles"].asJsonArray.map { it.asJsonObject }
                if (path == "vehicles") {
                    val search = query["search"].orEmpty().lowercase()
                    val found = all.filter {
                        it["name"].asString.lowercase().contains(search) || it["registration"].asString.lowercase().contains(search)
                    }.take(query["limit"]?.toInt() ?: Int.MAX_VALUE)
                    reply(ex, 200, JsonArray().apply { found.forEach { add(it) } })
                } else {
                    val id = path.removePrefix("vehicles/").toLong()
                    all.firstOrNull { it["id"].asLong == id }?.let { reply(ex, 200, it) } ?: reply(ex, 404, JsonObject())
                }
            }
            else -> reply(ex, 404, JsonObject())
        }
    }

    /** 200 with the user and a new token; 401 with failedAttempts/maxAttempts, locked once they are equal. */
    private fun login(ex: HttpExchange) {
        val body = body(ex)
        val name = body["username"]?.asString
        val user = user(name) ?: return reply(ex, 401, attempts(0))
        val count = failed[name] ?: 0
        if (count >= maxAttempts || user["password"].asString != body["password"]?.asString) {
            val now = minOf(count + 1, maxAttempts)
            failed[name!!] = now
            return reply(ex, 401, attempts(now))
        }
        failed.remove(name)
        val token = UUID.randomUUID().toString()
        tokens[token] = name!!
        val reply = user.deepCopy().apply {
            remove("username"); remove("password")
            add("auth", JsonObject().apply { addProperty("token", token) })
        }
        reply(ex, 200, reply)
    }

    /** Needs the bearer token of the same user and the right old password. */
    private fun changePassword(ex: HttpExchange) {
        val body = body(ex)
        val name = body["username"]?.asString
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = user(name)
        if (user == null || tokens[token] != name || user["password"].asString != body["oldPassword"]?.asString) {
            return reply(ex, 401, JsonObject())
        }
        user.addProperty("password", body["newPassword"].asString)
        reply(ex, 200, Gson().toJsonTree("Password changed"))
    }

    private fun attempts(n: Int) = JsonObject().apply {
        addProperty("failedAttempts", n)
        addProperty("maxAttempts", maxAttempts)
    }

    private fun body(ex: HttpExchange): JsonObject =
        JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject

    private fun reply(ex: HttpExchange, code: Int, json: Any) {
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** Runs the stand-in from the command line: SignInServer [port] (default 8090), files from stubs/data. */
fun main(args: Array<String>) {
    val server = SignInServer(File("stubs/data/signin-users.json"), File("stubs/data/signin-vehicles.json"),
        args.firstOrNull()?.toInt() ?: 8090)
    println("sign-in stand-in at ${server.url}")
}
