package unnamed

import android.net.Uri
import okhttp3.OkHttpClient

/** A handler's document: the scope a move reads from and deletes at the end. */
interface SourceDocument {
    fun delete(): Boolean
}

/** A move request; its target names the handler that builds the operation. */
class MoveParams(val target: Target) {
    fun interface Target {
        fun handler(): WebpFontUtils
    }
}

/** An operation built by createMoveRequest; run does it and gives the destination's Uri. */
interface PendingOperation {
    suspend fun run(scope: SourceDocument): Uri

    companion object {
        /** The HTTP client shared by requestFontSuspend, created on first use. */
        var client: OkHttpClient? = null
    }
}
