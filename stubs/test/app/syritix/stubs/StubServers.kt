/*
 * Stand-in for the servers the app talks to, which can't be had: one HTTPS server on this
 * machine's port 443, where stubs/hosts points their names (the test and start runs set
 * jdk.net.hosts.file and a trust store holding the certificate stubs/tls.sh makes). It answers by
 * host:
 * - the update server (vendor.example, releases.example, assets.example): the manifests and APKs
 *   it is given, each manifest signed with the update key, the private half of
 *   assets/mivo/license-public-key.pem, kept in stubs/keys;
 * - the component server (components.example): the files it is given;
 * - the web-UI server (ui-host.example): at /app-ui/v2/ a build's files and its manifest.json,
 *   signed with the update key like the update manifests;
 * - the account and licence server (accounts.example): refuses every request (never signed in,
 *   no lease, no invite, no activation).
 */
package app.syritix.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object StubServers {
    /**
     * Kept in the JVM's system properties: each Robolectric sandbox loads this object anew, and
     * all of them share the one server on port 443 and what it serves.
     */
    @Suppress("UNCHECKED_CAST")
    private val files: MutableMap<String, ByteArray>
        get() = System.getProperties().computeIfAbsent("mivo.stub.files") { ConcurrentHashMap<String, ByteArray>() } as MutableMap<String, ByteArray>

    /** Serves bytes at https://host/path until clear(). */
    fun serve(host: String, path: String, bytes: ByteArray) {
        start()
        files["$host$path"] = bytes
    }

    fun clear() = files.clear()

    /** The update server's envelope for payload: base64url payload, ES256-DER signature with the update key. */
    fun signed(payload: JSONObject): String {
        val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toString().toByteArray())
        val pem = File(System.getProperty("mivo.stubs"), "keys/update-private-key.pem").readText()
            .replace(Regex("-----[A-Z ]+-----|\\s"), "")
        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)))
        val signature = Signature.getInstance("SHA256withECDSA").apply { initSign(key); update(encoded.toByteArray()) }.sign()
        return JSONObject().put("algorithm", "ES256-DER").put("payload", encoded)
            .put("signature", Base64.getUrlEncoder().withoutPadding().encodeToString(signature)).toString()
    }

    /** Publishes a web-UI build: each file under /app-ui/v2/ and its signed manifest. */
    fun serveWebUi(build: Int, files: Map<String, ByteArray>) {
        files.forEach { (name, bytes) -> serve("ui-host.example", "/app-ui/v2/$name", bytes) }
        serve("ui-host.example", "/app-ui/v2/manifest.json", webUiManifest(build, files).toByteArray())
    }

    /** The web-UI server's signed manifest for a build: each file's size and hash. */
    fun webUiManifest(build: Int, files: Map<String, ByteArray>): String {
        val listed = JSONObject()
        files.forEach { (name, bytes) ->
            listed.put(name, JSONObject().put("size", bytes.size)
                .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }))
        }
        return signed(JSONObject().put("schema", 1).put("aud", "app.syritix.tube.web-ui").put("protocol", 2).put("build", build).put("files", listed))
    }

    @Synchronized
    fun start() {
        if (System.getProperties().putIfAbsent("mivo.stub.server", "started") != null) return
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("mivo.stub.tls"), "server.p12").inputStream().use { load(it, PASSWORD) }
        }
        val context = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }.keyManagers, null, null)
        }
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(context)
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { exchange ->
                val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
                exchange.requestBody.use { it.readBytes() }
                val body = if (host == "accounts.example") null else files["$host${exchange.requestURI.path}"]
                if (body == null) exchange.sendResponseHeaders(if (host == "accounts.example") 403 else 404, -1)
                else {
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.use { it.write(body) }
                }
                exchange.close()
            }
            start()
        }
    }

    private val PASSWORD = "changeit".toCharArray()
}
