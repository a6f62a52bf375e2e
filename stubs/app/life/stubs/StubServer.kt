// The stand-in servers' common ground: HTTPS on the host names that the test hosts file
// (src/test/resources/hosts, given to the JVM as jdk.net.hosts.file) maps to this machine, under
// one certificate that the app's own OkHttp clients trust through javax.net.ssl.trustStore.
package app.life.stubs

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.SSLContext
import okhttp3.tls.HandshakeCertificates
import okio.Buffer
import org.conscrypt.Conscrypt
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

object StubServer {
    val hosts = listOf("auth.life.test", "api.life.test", "storage.life.test")
    private val certificate = HeldCertificate.Builder().commonName("life.test")
        .apply { hosts.forEach(::addSubjectAlternativeName) }.build()

    /** Trust in the stand-ins' certificate, for a client that a test builds itself. */
    val trust: HandshakeCertificates = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()

    /** Makes clients built from now on trust the stand-ins; the app builds its own at start. */
    fun trustForNewClients() {
        val file = File.createTempFile("life-stubs", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("life-stubs", certificate.certificate)
            file.outputStream().use { store(it, PASSWORD.toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    /** Serves host on port 443 of the address that the hosts file gives it. */
    fun start(host: String, handle: (Exchange) -> Unit) {
        MockWebServer().apply {
            // Conscrypt serves: the JDK's own TLS fails under Robolectric's security providers.
            useHttps(SSLContext.getInstance("TLS", Conscrypt.newProvider()).apply {
                init(arrayOf(HandshakeCertificates.Builder().heldCertificate(certificate).build().keyManager), null, null)
            }.socketFactory)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = Exchange(request).let { exchange ->
                    try { handle(exchange) } catch (_: Exception) { exchange.json(500, JSONObject().put("error", "server_error")) }
                    exchange.response
                }
            }
            start(InetAddress.getByName(host), 443)
        }
    }

    class Exchange(request: RecordedRequest) {
        val method: String = request.method.orEmpty()
        val path: String = request.url.encodedPath
        val rawQuery: String? = request.url.encodedQuery
        val query: Map<String, String> = form(rawQuery.orEmpty())
        val body: ByteArray = request.body?.toByteArray() ?: ByteArray(0)
        val bearer: String? = request.headers["Authorization"]?.removePrefix("Bearer ")
        internal var response = MockResponse.Builder().code(500).build()

        fun json(status: Int, json: JSONObject) = send(status, json.toString().toByteArray(), "application/json")

        fun send(status: Int, bytes: ByteArray = ByteArray(0), type: String? = null, location: String? = null) {
            response = MockResponse.Builder().code(status).body(Buffer().write(bytes)).apply {
                type?.let { addHeader("Content-Type", it) }
                location?.let { addHeader("Location", it) }
            }.build()
        }
    }

    fun form(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }

    private const val PASSWORD = "life-stubs"
}
