/*
 * Tests requestFontSuspend against a local HTTP server: the bytes on 200, null on 404 with the
 * connection returned to the pool, an IOException when the connection is refused, and one shared
 * OkHttpClient reused across requests.
 */
package unnamed

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FontRequestTest {
    private val font = byteArrayOf(1, 2, 3)

    // 200 with the font at /font, else 404; each test starts with no client.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") {
            it.sendResponseHeaders(if (it.requestURI.path == "/font") 200 else 404, 3)
            it.responseBody.use { out -> out.write(font) }
        }
        start()
        // Clearing the shared client makes each test see it created afresh.
        PendingOperation.client = null
    }

    @After fun stop() = server.stop(0)

    private fun request(path: String) = runBlocking {
        // The timeout fails the test instead of hanging if the call never completes.
        withTimeout(9000) { WebpFontUtils.requestFontSuspend("http://127.0.0.1:${server.address.port}$path") }
    }

    @Test fun servesBytesWithOneClient() {
        assertArrayEquals(font, request("/font") as ByteArray)
        val client = PendingOperation.client!!
        request("/font")
        // The second request reuses the client made by the first.
        assertSame(client, PendingOperation.client)
    }

    @Test fun notFoundGivesNullAndFreesConnection() {
        assertNull(request("/other"))
        // One idle pooled connection after the 404 shows the response was closed and its
        // connection freed.
        assertEquals(1, PendingOperation.client!!.connectionPool.idleConnectionCount())
    }

    @Test fun refusedConnectionThrows() {
        // Stopping the server first makes the connection be refused.
        server.stop(0)
        assertThrows(IOException::class.java) { request("/font") }
    }
}
