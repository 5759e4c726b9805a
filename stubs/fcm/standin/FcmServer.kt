// Stand-in for FCM's legacy send endpoint (POST <base>/send): an HTTP server on 127.0.0.1 that keeps and prints each message.
package fcm.standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class FcmServer {

    class Message(val to: String?, val data: Map<String, String>?)

    val messages: MutableList<Message> = CopyOnWriteArrayList()

    private var server: HttpServer? = null

    // Binds an ephemeral port on 127.0.0.1; returns the base URL the activities' BASE_URL takes.
    fun start(): String {
        val key = serverKey()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/fcm/send") { exchange -> handle(exchange, key) }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}/fcm/"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange, key: String) {
        try {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            when {
                exchange.requestMethod != "POST" -> reply(exchange, 405, "")
                exchange.requestHeaders.getFirst("Authorization") != "key=$key" -> reply(exchange, 401, "Unauthorized")
                else -> {
                    val message = Gson().fromJson(body, Message::class.java)
                    messages.add(message)
                    println("FCM message to=${message.to} data=${message.data}")
                    val id = System.nanoTime()
                    // Every authorized message is answered as one success and goes no further than
                    // messages and the console. FCM would deliver it, and would report a failure
                    // for an unknown registration token.
                    reply(exchange, 200, """{"multicast_id":$id,"success":1,"failure":0,"canonical_ids":0,""" +
                            """"results":[{"message_id":"0:$id"}]}""")
                }
            }
        } finally {
            exchange.close()
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    // The seed data's server/<first child>: the key the app sends.
    private fun serverKey(): String {
        val stream = FcmServer::class.java.getResourceAsStream("/firebase-seed.json")
            ?: error("class-path resource /firebase-seed.json not found")
        val seed = InputStreamReader(stream, Charsets.UTF_8).use { Gson().fromJson(it, JsonObject::class.java) }
        return seed.getAsJsonObject("server").entrySet().first().value.asString
    }
}
