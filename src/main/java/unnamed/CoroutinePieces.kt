package unnamed

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

// A sentinel, compared by identity.
class MarkerSymbol(val name: String, val kind: Int)

class EmptyState(val isActive: Boolean)

class ModeToken(val kind: Int)

// A task whose taken state is either a failure or a success value.
interface CancellableTask {
    fun takeState(): Any?

    fun exceptionalResult(state: Any?): Throwable?

    fun successfulResult(state: Any?): Any?
}

// Resumed with a FailedResult or the success value itself.
interface TaskContinuation {
    val context: CoroutineContext

    fun resumeWith(result: Any?)
}

// Resuming it resumes the delegate. countOrElement: the context's only ThreadContextElement,
// or null to look them up.
class DispatchedTaskContinuation(val delegate: TaskContinuation, val countOrElement: Any?) :
    TaskContinuation by delegate

class FailedResult(val exception: Throwable)

class ResultHolder(val wrapped: Throwable?)

// A continuation that completes undispatched and restores the saved thread context itself.
interface UndispatchedCompletion {
    fun saveThreadContext(context: CoroutineContext, previousState: Any?)

    // True when the caller must still restore the saved state.
    fun clearThreadContext(): Boolean
}

@Suppress("UNCHECKED_CAST")
object ThreadContexts {
    @JvmField
    val NO_ELEMENTS = MarkerSymbol("NO_ELEMENTS", 1)

    // Installs the context's ThreadContextElements; gives each one with its previous state.
    fun update(context: CoroutineContext, countOrElement: Any?): Any {
        val elements = (countOrElement as? ThreadContextElement<Any?>)?.let(::listOf)
            ?: context.fold(listOf<ThreadContextElement<Any?>>()) { list, e ->
                if (e is ThreadContextElement<*>) list + e as ThreadContextElement<Any?> else list
            }
        if (elements.isEmpty()) return NO_ELEMENTS
        return elements.map { it to it.updateThreadContext(context) }
    }

    fun updateUndispatched(continuation: TaskContinuation, context: CoroutineContext, previousState: Any?): UndispatchedCompletion? =
        (continuation as? UndispatchedCompletion)?.also { it.saveThreadContext(context, previousState) }

    // Puts the previous states back, last installed first.
    fun restore(context: CoroutineContext, previousState: Any?) {
        if (previousState === NO_ELEMENTS) return
        for ((element, state) in (previousState as List<Pair<ThreadContextElement<Any?>, Any?>>).asReversed()) {
            element.restoreThreadContext(context, state)
        }
    }
}

fun interface DataSource {
    fun snapshot(): Any?
}

class SourceFlowState(val value: Any?, val token: ModeToken, val source: DataSource)

// Emits the state's value once.
class SourceFlow(state: SourceFlowState) : Flow<Any?> by flowOf(state.value) {
    companion object DEFAULTS {
        val token = WebpFontUtils.DEFAULT_MODE_TOKEN
    }
}

open class LinkedSegment(val id: Long, prev: LinkedSegment?) {
    // The next segment, or null until one is linked.
    private val next = AtomicReference<LinkedSegment?>(null)

    @Volatile
    private var prev = prev

    @Volatile
    private var removed = false

    fun isRemoved() = removed

    fun nextOrClosed(): Any? = next.get()

    fun trySetNext(segment: LinkedSegment) = next.compareAndSet(null, segment)

    // Marks this segment removed and links its neighbours past it; the tail stays linked until
    // it has a next segment.
    fun remove() {
        removed = true
        val after = next.get() ?: return
        val before = prev
        before?.next?.set(after)
        after.prev = before
    }
}

class ChannelSegment(id: Long, prev: LinkedSegment?) : LinkedSegment(id, prev)
