/*
 * Tests WebpFontUtils coroutine pieces: resuming a continuation with a task's success value or
 * FailedResult, installing and restoring thread-context elements around that resume, unwrapping
 * completion holders, wrapping a snapshot in a one-value flow, and walking LinkedSegment chains. A
 * ThreadLocal carried by asContextElement shows which value the resuming thread saw and that it is
 * put back.
 */
package unnamed

import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Carried into the coroutine context via asContextElement to observe thread-context install and
 * restore.
 */
private val local = ThreadLocal<String>()

/**
 * A Throwable state counts as failure; any other state is the success value.
 */
private class Task(val state: Any?) : CancellableTask {
    override fun takeState() = state
    override fun exceptionalResult(state: Any?) = state as? Throwable
    override fun successfulResult(state: Any?) = state
}

// Records each result with the thread-local value.
private class Sink(override val context: CoroutineContext, val fails: Boolean = false) : TaskContinuation {
    val seen = mutableListOf<Pair<Any?, String?>>()
    override fun resumeWith(result: Any?) {
        seen.add(result to local.get())
        // Throwing after recording lets a test check the thread context is restored even when
        // resuming fails.
        if (fails) throw IllegalStateException()
    }
}

@RunWith(RobolectricTestRunner::class)
class CoroutinePiecesTest {
    @Test
    fun dispatchResumeWithDeliversValueOrFailure() {
        val sink = Sink(EmptyCoroutineContext)
        val error = IOException()
        WebpFontUtils.dispatchResumeWith(Task("ok"), sink, false)
        WebpFontUtils.dispatchResumeWith(Task(error), sink, false)
        assertEquals("ok", sink.seen[0].first)
        // A failure arrives wrapped in FailedResult holding the same exception.
        assertSame(error, (sink.seen[1].first as FailedResult).exception)
    }

    @Test
    fun dispatchResumeWithWrapsResumeInThreadContext() {
        val sink = Sink(local.asContextElement("in"), true)
        assertThrows(IllegalStateException::class.java) {
            // countOrElement is null, so the context's elements are looked up; the resume sees
            // "in" and, after the throw, the thread-local is back to null.
            WebpFontUtils.dispatchResumeWith(Task(7), DispatchedTaskContinuation(sink, null), true)
        }
        assertEquals(listOf(7 to "in"), sink.seen)
        assertEquals(null, local.get())
    }

    @Test
    fun unwrapCompletionGivesCauseOrPayload() {
        val cause = IOException()
        val empty = ResultHolder(null)
        assertSame(cause, WebpFontUtils.unwrapCompletion(ResultHolder(cause)))
        // A holder without a cause comes back as itself, while one with a cause gives the cause
        // and any other value is returned unchanged.
        assertSame(empty, WebpFontUtils.unwrapCompletion(empty))
        assertEquals("x", WebpFontUtils.unwrapCompletion("x"))
    }

    @Test
    fun wrapAsFlowEmitsSnapshotAndRefusesNull() {
        assertEquals(listOf("snap"), runBlocking { WebpFontUtils.wrapAsFlow { "snap" }.toList() })
        // A null snapshot throws when the flow is made, not when it is collected.
        assertThrows(NullPointerException::class.java) { WebpFontUtils.wrapAsFlow { null } }
    }

    @Test
    fun advanceToSegmentCreatesAndSkipsRemoved() {
        val start = ChannelSegment(0, null)
        val made = mutableListOf<LinkedSegment>()
        val create = { id: Long, prev: LinkedSegment -> ChannelSegment(id, prev).also { made += it } }
        // From id 0 to 2, create runs for ids 1 and 2, and the last one made is returned.
        val last = WebpFontUtils.advanceToSegment(start, 2, create)
        assertEquals(listOf(1L, 2L), made.map { it.id })
        assertSame(made[1], last)
        made[0].remove()
        // With segment 1 removed, asking for 1 yields segment 2: removed segments are skipped.
        assertSame(last, WebpFontUtils.advanceToSegment(start, 1, create))
        // A removed tail is unlinked once it has a next segment.
        made[1].remove()
        val next = WebpFontUtils.advanceToSegment(start, 2, create)
        assertSame(made[2], next)
        // Start now links straight to the new segment, past both removed ones.
        assertSame(next, start.nextOrClosed())
    }
}
