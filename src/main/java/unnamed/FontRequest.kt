package unnamed

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

typealias HttpClient = OkHttpClient

class RequestBuilder(val kind: Int) : Request.Builder()

class HttpCall(client: HttpClient, request: Request, val forWebSocket: Boolean) {
    private val call = client.newCall(request)

    fun enqueue(callback: Callback) = call.enqueue(callback)
}

/** Resumes the waiting coroutine with the call's response, or with its failure. */
class CallbackBridge(
    private val continuation: CancellableContinuation<HttpResponse>,
    val kind: Int
) : Callback {
    override fun onResponse(call: Call, response: Response) = continuation.resume(HttpResponse(response))

    override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)
}

class HttpResponse(private val response: Response) {
    val body: ResponseBody? = response.body

    fun isSuccessful() = response.isSuccessful

    fun close() = response.close()
}

/** The body's bytes, read to the end. */
fun ResponseBody.content(): ByteArray = bytes()
