/*
 * Stand-in for the push server that registers the app's FCM tokens (it can't be had here): a small
 * HTTP server on this machine that accepts the form POSTs of Util.sendRegistrationToServer at
 * /register, keeps each registration by token and prints it.
 * Start: mvn -q compile exec:java -Dexec.mainClass=pushserver.PushServerKt [-Dexec.args=PORT]
 * (PORT defaults to 8780, the port of the app's push_url setting).
 */
package pushserver

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class PushServer(port: Int) {
    /** Each registration's form fields (code, token, deviceInfo), by token. */
    val registrations = ConcurrentHashMap<String, Map<String, String>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/register") { exchange ->
            val form = exchange.requestBody.reader().readText().split("&").filter { it.isNotEmpty() }.associate {
                val pair = it.split("=", limit = 2)
                URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
            }
            val token = form["token"]
            val status = if (exchange.requestMethod == "POST" && !token.isNullOrEmpty()) {
                registrations[token] = form
                println("registered: code=${form["code"]} token=$token deviceInfo=${form["deviceInfo"]}")
                200
            } else {
                400
            }
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}

fun main(args: Array<String>) {
    val server = PushServer(args.firstOrNull()?.toInt() ?: 8780)
    println("push server listening on http://localhost:${server.port}/register")
}
