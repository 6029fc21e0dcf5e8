/*
 * Abstract base whose members describe a draggable sheet's geometry and a document move, with a
 * companion holding unrelated static helpers. The helpers detect animated WebP by walking RIFF
 * chunks through readWebpChunk and compile byte-string options into an int-array trie
 * (buildOptionsTrie driving the recursive writeTrieNodes). Others map type descriptors to
 * ExpectedType and merge them, match locale tags against ICU or JDK locale lists, tint text-field
 * icons, decode keyframed animation values and copy resources to files. A move runs through move
 * and then moveSource, which call the source handler's getScope and existingDestination and the
 * target handler's createMoveRequest. The only shared state is the cached HTTP client that
 * requestFontSuspend reads and fills.
 */
package unnamed

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.PorterDuff
import android.icu.util.ULocale
import android.net.Uri
import android.os.StrictMode
import android.util.JsonReader
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.github.penfeizhou.animation.io.Reader
import com.google.android.material.internal.CheckableImageButton
import com.google.android.material.textfield.TextInputLayout
import expo.modules.kotlin.jni.ExpectedType
import expo.modules.kotlin.jni.SingleType
import expo.modules.kotlin.types.descriptors.TypeDescriptor
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.Locale
import java.util.Objects
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.Buffer
import okio.ByteString

/**
 * Subclasses supply the geometry queries and move hooks below; the companion's helpers need no
 * instance, except moveSource, which takes one as its handler.
 */
abstract class WebpFontUtils {

    abstract fun setChildMargins(
        params: ViewGroup.MarginLayoutParams,
        top: Int,
        bottom: Int
    )

    abstract fun getChildMargin(params: ViewGroup.MarginLayoutParams): Int

    abstract fun getScrollFraction(velocityX: Int): Float

    abstract fun canDragView(view: View, velocity: Float): Boolean

    abstract fun getDragState(): Int


    /**
     * Returning null means moveSource always runs the operation; an override that returns a Uri
     * ends the move early and the source is not deleted.
     */
    open fun existingDestination(operation: PendingOperation): Uri? = null

    abstract fun getSheetTag(): String

    abstract fun canSwipeDismiss(coefficientOfFriction: Float): Boolean

    abstract fun getMaxOffset(): Int

    abstract fun getMinOffset(): Int

    /**
     * moveSource calls this on the source handler three times: to build the request, to run the
     * operation and to delete the source.
     */
    abstract fun getScope(): SourceDocument

    abstract fun getSettleState(): Int

    /**
     * moveSource calls this on the target's handler, passing the source handler's scope.
     */
    abstract fun createMoveRequest(source: SourceDocument, request: MoveParams): PendingOperation

    abstract fun isSettleAllowed(x: Float, y: Float): Boolean

    abstract fun isViewDraggable(view: View): Boolean


    /**
     * Delegates with this as the handler, so a subclass's getScope and existingDestination decide
     * the outcome.
     */
    open suspend fun move(request: MoveParams): Uri {
        return moveSource(this, request)
    }

    abstract fun getCoordinatorOffset(coordinatorLayout: CoordinatorLayout): Int

    abstract fun getViewOffset(view: View): Int

    abstract fun getMinExtent(): Int

    companion object {
        /**
         * Sentinels compared by identity: advanceToSegment checks CLOSED with ===, so a separate
         * MarkerSymbol with the same text would not match.
         */
        @JvmField
        val CLOSED = MarkerSymbol("CLOSED", 1)

        @JvmField
        val COMPLETING_ALREADY = MarkerSymbol("COMPLETING_ALREADY", 1)

        @JvmField
        val COMPLETING_WAITING_CHILDREN = MarkerSymbol("COMPLETING_WAITING_CHILDREN", 1)

        @JvmField
        val COMPLETING_RETRY = MarkerSymbol("COMPLETING_RETRY", 1)

        @JvmField
        val TOO_LATE_TO_CANCEL = MarkerSymbol("TOO_LATE_TO_CANCEL", 1)

        @JvmField
        val SEALED = MarkerSymbol("SEALED", 1)

        /**
         * Two shared EmptyState instances that differ only in their flag, false for EMPTY_NEW and
         * true for EMPTY_ACTIVE.
         */
        @JvmField
        val EMPTY_NEW = EmptyState(false)

        @JvmField
        val EMPTY_ACTIVE = EmptyState(true)

        @JvmField
        val DEFAULT_MODE_TOKEN = ModeToken(2)

        @JvmStatic
        fun createTempFontFile(context: Context): File? {
            // With no cache directory there is nowhere to create the file, so the caller gets
            // null.
            val cache = context.cacheDir ?: return null
            // Process and thread ids in the name keep concurrent callers on separate names, so
            // they rarely race for the same suffix.
            val prefix = ".font${android.os.Process.myPid()}-${android.os.Process.myTid()}-"
            repeat(100) { i ->
                val file = File(cache, "$prefix$i")
                try {
                    // createNewFile returns false when the name exists, so the loop moves on;
                    // after 100 names are taken or fail, the method returns null.
                    if (file.createNewFile()) return file
                } catch (_: IOException) {
                    // Try the next name on collision/failure
                }
            }
            return null
        }

        @JvmStatic
        fun isAnimatedWebp(reader: Reader): Boolean {
            // Reuses the reader when it is already a WebpReader, so its position and remaining
            // count carry over instead of being wrapped twice.
            val webpReader = if (reader is WebpReader) reader else WebpReader(reader)
            try {
                // The container must start with "RIFF", then a 4-byte size that is skipped, then
                // "WEBP"; any other start returns false without reading chunks.
                if (webpReader.matches("RIFF")) {
                    webpReader.skip(4)
                    if (webpReader.matches("WEBP")) {
                        // Only the first extended header chunk carries the animation flag
                        var chunk: WebpChunk
                        do {
                            if (webpReader.available() <= 0) {
                                return false
                            }
                            // Each readWebpChunk call consumes one whole padded chunk, so the loop
                            // walks chunk by chunk and stops at the first ExtendedHeaderChunk.
                            chunk = readWebpChunk(webpReader)
                        } while (chunk !is ExtendedHeaderChunk)
                        // Only the bit with value 2 is tested: flags 0x12 gives 0x12 and 2 = 2, so
                        // true; flags 0x10 gives 0, so false.
                        if ((chunk.flags and 2) == 2) {
                            return true
                        }
                    }
                }
            } catch (e: IOException) {
                // ReaderEndException counts as a normal end of data; other IOExceptions are
                // printed; both fall through to false.
                if (e !is ReaderEndException) {
                    e.printStackTrace()
                }
            }
            return false
        }

        @JvmStatic
        fun isImageSizeAtLeast(width: Int, height: Int, threshold: SizeThreshold?): Boolean {
            // Each side is scaled by 4/3 and truncated, and both sides must pass. With the default
            // 2048, width 1536 gives 2048 and passes, while 1535 gives 2046 and fails.
            return if (threshold == null) {
                (width * 1.3333334f).toInt() >= 2048
                        && (height * 1.3333334f).toInt() >= 2048
            } else {
                (width * 1.3333334f).toInt() >= threshold.width
                        && (height * 1.3333334f).toInt() >= threshold.height
            }
        }

        @JvmStatic
        fun isOrientedSizeAtLeast(
            image: EncodedImage?,
            threshold: SizeThreshold?
        ): Boolean {
            // A missing image never meets the threshold.
            if (image == null) {
                return false
            }
            // parseMetadata runs before every read of rotation, width or height, so each value
            // comes from parsed metadata.
            image.parseMetadata()
            val rotationDegrees: Int = image.rotationAngle
            // At 90 or 270 degrees the width and height are swapped before the check, so the
            // threshold applies to the image as displayed.
            return if (rotationDegrees != 90 && rotationDegrees != 270) {
                image.parseMetadata()
                val width = image.width
                image.parseMetadata()
                isImageSizeAtLeast(
                    width,
                    image.height,
                    threshold
                )
            } else {
                image.parseMetadata()
                val height = image.height
                image.parseMetadata()
                isImageSizeAtLeast(
                    height,
                    image.width,
                    threshold
                )
            }
        }

        @JvmStatic
        fun filterSupportedLocales(locales: Array<String>): Array<String> {
            val supportedLocales: MutableList<String> = ArrayList<String>()
            // The JDK tag list is built once, not once per input tag.
            val availableLocales: Array<String> = getAvailableLanguageTags()
            for (locale in locales) {
                val fullLocale: LocaleInfo = LocaleParsing.parse(locale)
                // The tag is validated and its extensions are cleared, so only language, script
                // and region take part in the match.
                fullLocale.validate()
                val builder = ULocale.Builder()
                builder.setLocale(fullLocale.uLocale)
                builder.clearExtensions()
                val bestMatch: String? =
                    findSupportedLanguage(builder.build().toLanguageTag(), availableLocales)
                // findSupportedLanguage returns "" rather than null when nothing matches, so both
                // cases are excluded.
                if (bestMatch != null && !bestMatch.isEmpty()) {
                    // The caller's original tag, extensions included, is kept in input order;
                    // duplicate inputs stay duplicated.
                    supportedLocales.add(locale)
                }
            }
            return supportedLocales.toTypedArray()
        }


        @JvmStatic
        fun mergeExpectedTypes(vararg types: ExpectedType): ExpectedType {
            val singleTypes = ArrayList<SingleType>()

            // Flattens every SingleType of every input into one list, then groups by CppType;
            // groupBy keeps groups in first-seen order.
            types.forEach { expectedType ->
                singleTypes.addAll(expectedType.innerPossibleTypes)
            }
            val groupedSingleTypes = singleTypes.groupBy { it.expectedCppType }

            val mergedSingleTypes = groupedSingleTypes.map { (_, values) ->
                values.reduce { acc, singleType ->
                    require(acc.expectedCppType == singleType.expectedCppType) {
                        "Cannot merge types with different CppType: " + acc.expectedCppType + " and " + singleType.expectedCppType
                    }
                    val accParameters = acc.parameterTypes
                    val typeParameters = singleType.parameterTypes
                    // Types without parameters keep the first entry as is
                    if (accParameters == null || typeParameters == null) {
                        return@reduce acc
                    }
                    val accParametersSize = accParameters.size
                    val typeParameterSize = typeParameters.size
                    require(accParametersSize == typeParameterSize) {
                        "Cannot merge types with different number of parameters: " +
                                accParametersSize + " and " + typeParameterSize
                    }
                    // Parameters are merged pairwise by position. For example, LIST with INT and
                    // LIST with STRING become one LIST whose parameter is an ExpectedType holding
                    // both INT and STRING.
                    val mergedParameters = (0 until accParametersSize).map { idx ->
                        mergeExpectedTypes(accParameters[idx], typeParameters[idx])
                    }
                    SingleType(acc.expectedCppType, mergedParameters.toTypedArray())
                }
            }
            return ExpectedType(*mergedSingleTypes.toTypedArray())
        }

        @JvmStatic
        fun mapUriToByteBuffer(
            context: Context,
            uri: Uri
        ): MappedByteBuffer? {
            // Opens the Uri read-only and maps its whole current size read-only; a
            // MappedByteBuffer stays usable after its channel and descriptor are closed by the use
            // blocks.
            return try {
                context.contentResolver
                    .openFileDescriptor(uri, "r", null)
                    ?.use { fd ->
                        FileInputStream(fd.fileDescriptor)
                            .use { stream ->
                                stream.channel
                                    .let { channel ->
                                        channel.size().let { size ->
                                            channel.map(
                                                FileChannel.MapMode.READ_ONLY,
                                                0L,
                                                size
                                            )
                                        }
                                    }
                            }
                    }
            } catch (e: IOException) {
                // An IOException, including a file that cannot be opened, yields null, the same as
                // a null descriptor from the resolver.
                null
            }
        }

        @JvmStatic
        suspend fun moveSource(
            handler: WebpFontUtils,
            request: MoveParams
        ): Uri {
            val source = handler.getScope()
            // The request is built by the target's handler, not by this handler, from this
            // handler's scope.
            val operation = request.target.handler().createMoveRequest(source, request)
            val existing = handler.existingDestination(operation)
            // An existing destination ends the move at once: nothing runs and the source is kept.
            if (existing != null) {
                return existing
            }
            val uri = operation.run(handler.getScope())
            // Deletion runs only after the operation has returned its Uri, so a failed delete
            // throws CodedException with code 28 after the destination already exists.
            if (!handler.getScope().delete()) {
                throw CodedException("Failed to delete source after move", 28)
            }
            return uri
        }


        @JvmStatic
        fun buildOptionsTrie(vararg options: ByteString): SelectOptions {
            if (options.isEmpty()) {
                // With no options the trie is a single header whose second word, -1, means that no
                // option ends at the root.
                return SelectOptions(emptyArray<ByteString>(), intArrayOf(0, -1))
            }
            // Works on a sorted copy so that options sharing a prefix sit next to each other,
            // which both the pruning loop and writeTrieNodes rely on.
            val optionsCopy = options.toMutableList()
            optionsCopy.sort()
            // callerIndices maps each sorted slot to that option's position in the caller's order;
            // options "b","a" sort to "a","b" with callerIndices [1, 0].
            val callerIndices = optionsCopy.map { -1 }.toMutableList()
            var optionIndex = 0
            options.forEach { option ->
                callerIndices[optionsCopy.binarySearch(option)] = optionIndex++
            }

            // After sorting, an empty option would come first, so checking index 0 covers every
            // option.
            require(optionsCopy[0].size > 0) { "the empty byte string is not a supported option" }

            // Drop options that can never be selected because an earlier option is their prefix
            var prefixIndex = 0
            // Example: options "a","ab" sort with callerIndices [0, 1]; "ab" starts with "a" and
            // came later (1 > 0), so it is removed. Listed as "ab","a" the indices are [1, 0] and
            // both stay. The inner loop stops at the first non-match because sorting keeps prefixed
            // options together.
            while (prefixIndex < optionsCopy.size) {
                val prefix = optionsCopy[prefixIndex]
                var dedupeIndex = prefixIndex + 1
                while (dedupeIndex < optionsCopy.size) {
                    val option = optionsCopy[dedupeIndex]
                    if (!option.startsWith(prefix)) break
                    // Equal length plus a shared prefix means the two options are identical, which
                    // is rejected.
                    require(option.size != prefix.size) { "duplicate option: $option" }
                    if (callerIndices[dedupeIndex] > callerIndices[prefixIndex]) {
                        optionsCopy.removeAt(dedupeIndex)
                        callerIndices.removeAt(dedupeIndex)
                    } else {
                        dedupeIndex++
                    }
                }
                prefixIndex++
            }

            val trieBytes = Buffer()
            // Example: options "ab","ac" give a prefix node [-1, -1, 'a', -4] followed at word 4
            // by a branch node [2, -1, 'b', 'c', 0, 1], ten words in all.
            writeTrieNodes(0L, trieBytes, 0, optionsCopy, 0, optionsCopy.size, callerIndices)

            // The buffer holds 32-bit words, so its byte size divided by 4 gives the int count,
            // and the ints are read back in write order.
            val trie = IntArray((trieBytes.size / 4L).toInt())
            for (i in trie.indices) {
                trie[i] = trieBytes.readInt()
            }
            // The returned options are the caller's full list in its original order, including
            // pruned ones; only the trie leaves pruned options out.
            return SelectOptions(arrayOf(*options), trie)
        }

        @JvmStatic
        suspend fun requestFontSuspend(fontFamilyName: String): Any? {
            // The font family name is used directly as the request URL.
            val fontRequest = Request.Builder().url(fontFamilyName).build()
            // The first call creates the shared client and stores it on PendingOperation.client;
            // later calls reuse it.
            val client = PendingOperation.client
                ?: OkHttpClient().also { PendingOperation.client = it }
            // Suspends until CallbackBridge resumes the coroutine from the enqueued call's
            // callback.
            val response: Response = suspendCancellableCoroutine { continuation ->
                client.newCall(fontRequest).enqueue(CallbackBridge(continuation, 1))
            }
            val body = response.body
            // A successful response with a body returns its bytes; any other response is closed
            // and gives null.
            if (response.isSuccessful && body != null) {
                return body.bytes()
            }
            response.close()
            return null
        }


        @JvmStatic
        fun readWebpChunk(reader: WebpReader): WebpChunk {
            // Remembers where the chunk begins, so the chunk's offset points at its four-character
            // code rather than at its payload.
            val start = reader.position()
            val fourCC = reader.readFourCC()
            val chunkRemain = reader.readChunkSize()
            val chunk = when (fourCC) {
                ExtendedHeaderChunk.ID -> ExtendedHeaderChunk()
                AnimationChunk.ID -> AnimationChunk()
                FrameChunk.ID -> FrameChunk()
                AlphaChunk.ID -> AlphaChunk()
                LossyChunk.ID -> LossyChunk()
                LosslessChunk.ID -> LosslessChunk()
                IccProfileChunk.ID -> IccProfileChunk()
                XmpChunk.ID -> XmpChunk()
                ExifChunk.ID -> ExifChunk()
                else -> WebpChunk()
            }
            chunk.payloadSize = chunkRemain
            chunk.offset = start
            val prevRemain: Int = reader.available()
            chunk.parse(reader)
            // The bytes parse consumed are measured from the change in available(), not reported
            // by the chunk itself.
            val consumed: Int = prevRemain - reader.available()
            // Chunk payloads are padded to an even size
            val padded: Int = chunk.payloadSize + (chunk.payloadSize and 1)
            // Example: payloadSize 5 pads to 6; if parse read 4 bytes, 2 are skipped to reach the
            // next chunk; if it read 7, the chunk overran its area and an IOException is thrown.
            if (consumed > padded) {
                throw IOException("Out of chunk area")
            } else if (consumed < padded) {
                reader.skip((padded - consumed).toLong())
            }
            return chunk
        }

        @JvmStatic
        fun decodeSingleSource(reader: JsonReader, composition: Composition): AnimatableValue {
            // The leading int of each AnimatableValue tags which decoder built it: 0 here, 1 for
            // gradients, 2 for simple values, 3 for multi-dimensional ones.
            return AnimatableValue(
                0,
                KeyframesParser.parse(reader, composition, 1.0f, ValueParsers.DEFAULT, false))
        }

        @JvmStatic
        fun decodeSourceScaled(reader: JsonReader, composition: Composition, scaleByDensity: Boolean): AnimatableScaledValue {
            return AnimatableScaledValue(
                2,
                KeyframesParser.parse(reader, composition,
                    if (scaleByDensity) ScreenDensity.scale() else 1.0f, ScaleValueParsers.DEFAULT, false)
            )
        }

        @JvmStatic
        fun decodeCenteredCrop(reader: JsonReader, composition: Composition, colorPointCount: Int): AnimatableValue {
            // The parser is told how many color points each gradient has before the keyframes are
            // read.
            val gradientParser = GradientColorParser().apply {
                this.colorPointCount = colorPointCount
            }
            val keyframes = KeyframesParser.parse(reader, composition,
                1.0f, gradientParser, false)
            // Only keyframes whose start and end gradients both exist and differ in position count
            // are rewritten; all others stay as parsed.
            for (i in keyframes.indices) {
                val keyframe = keyframes[i]
                val a = keyframe.startValue as GradientColor?
                val b = keyframe.endValue as GradientColor?
                if (a != null && b != null && a.positions.size != b.positions.size) {
                    // Give both gradients the same sorted, distinct set of positions
                    val mergedKeys = FloatArray(a.positions.size + b.positions.size)
                    System.arraycopy(a.positions, 0, mergedKeys, 0, a.positions.size)
                    System.arraycopy(b.positions, 0, mergedKeys, a.positions.size, b.positions.size)
                    mergedKeys.sort()
                    // Compacts the sorted array in place. lastKey starts as NaN, which compares
                    // unequal to every float, so the first key is always kept.
                    var sortedKeyCount = 0
                    var lastKey = Float.NaN
                    for (j in mergedKeys.indices) {
                        val cur = mergedKeys[j]
                        if (cur != lastKey) {
                            mergedKeys[sortedKeyCount++] = cur
                            lastKey = mergedKeys[j]
                        }
                    }
                    // Example: positions [0, 0.5, 1] and [0, 1] merge to [0, 0, 0.5, 1, 1], then
                    // compact to [0, 0.5, 1], and both gradients are rebuilt on those three
                    // positions.
                    val finalKeys = mergedKeys.copyOfRange(0, sortedKeyCount)
                    keyframes[i] = Keyframe(a.withPositions(finalKeys), b.withPositions(finalKeys))
                }
            }
            return AnimatableValue(1, keyframes)
        }


        @JvmStatic
        fun decodeSimpleSource(reader: JsonReader, composition: Composition): AnimatableValue {
            return AnimatableValue(
                2,
                KeyframesParser.parse(reader, composition, 1.0f, SimpleValueParsers.DEFAULT, false)
            )
        }

        @JvmStatic
        fun decodeDimensionalSource(reader: JsonReader, composition: Composition): AnimatableValue {
            return AnimatableValue(
                3,
                KeyframesParser.parse(reader, composition,
                    ScreenDensity.scale(), ValueParsers.MULTI_DIMENSIONAL, true)
            )
        }

        @JvmStatic
        fun applyStatefulIconTint(
            layout: TextInputLayout,
            button: CheckableImageButton,
            tintList: ColorStateList?,
        ) {
            val drawable = button.drawable
            // Only a stateful tint on an existing drawable is handled; otherwise the icon is left
            // as is.
            if (button.drawable != null && tintList != null && tintList.isStateful) {
                val layoutState = layout.drawableState
                val btnState = button.drawableState
                // The layout's states come first and the button's follow, so one lookup sees the
                // states of both views.
                val merged = layoutState.copyOf(layoutState.size + btnState.size)

                System.arraycopy(btnState, 0, merged, layoutState.size, btnState.size)
                val colorForState = tintList.getColorForState(merged, tintList.defaultColor)

                // mutate keeps the tint from reaching other users of the same drawable; the color
                // is resolved once, so it reflects only the states at the time of this call.
                val mutatedDrawable = drawable.mutate()
                mutatedDrawable.setTintList(ColorStateList.valueOf(colorForState))
                button.setImageDrawable(mutatedDrawable)
            }
        }

        @JvmStatic
        fun dispatchResumeWith(task: CancellableTask, target: TaskContinuation, undispatched: Boolean) {
            val outcome = task.takeState()
            val exception = task.exceptionalResult(outcome)
            // The outcome is turned into a result before resuming: a non-null exception becomes a
            // FailedResult, otherwise the success value is used.
            val value = (if (exception != null) FailedResult(exception) else task.successfulResult(outcome))

            // When undispatched is true, target must be a DispatchedTaskContinuation; its delegate
            // is resumed directly on this thread inside its own thread-context elements.
            if (undispatched) {
                val dispatched = target as DispatchedTaskContinuation
                val continuation = dispatched.delegate
                val context = continuation.context
                val previousState = ThreadContexts.update(context, dispatched.countOrElement)
                // An undispatched completion is registered only when update actually installed
                // elements.
                val completion = (if (previousState !== ThreadContexts.NO_ELEMENTS) ThreadContexts.updateUndispatched(continuation, context, previousState) else null)
                try {
                    continuation.resumeWith(value)
                } finally {
                    // Context elements are restored after the resume, even if it throws, unless a
                    // registered completion reports it will clear them itself.
                    if (completion == null || completion.clearThreadContext()) {
                        ThreadContexts.restore(context, previousState)
                    }
                }
            } else {
                target.resumeWith(value)
            }
        }

        @JvmStatic
        fun updateIconInteractivity(iconView: CheckableImageButton, longClickListener: View.OnLongClickListener?) {
            val isActive: Boolean = iconView.hasOnClickListeners()
            // The icon takes focus when it has a click or long-click listener, but it is pressable
            // and clickable only with a click listener.
            val isFocusable = isActive || longClickListener != null

            iconView.isFocusable = isFocusable
            iconView.isClickable = isActive
            iconView.setPressable(isActive)
            iconView.isLongClickable = longClickListener != null
            // Accessibility importance follows focusability, so an icon with no listeners is
            // hidden from accessibility services.
            iconView.importantForAccessibility = if (!isFocusable) View.IMPORTANT_FOR_ACCESSIBILITY_NO else View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }

        @JvmStatic
        fun wrapAsFlow(observable: DataSource): SourceFlow {
            // The observable's snapshot must not be null; requireNonNull throws before the flow is
            // built.
            return SourceFlow(SourceFlowState(Objects.requireNonNull(observable.snapshot()), SourceFlow.DEFAULTS.token, observable))
        }

        @JvmStatic
        fun findSupportedLanguage(targetLocaleTag: String, supportedLocaleTags: Array<String>): String? {
            var end = targetLocaleTag.length
            while (true) {
                // Example: "de-CH-x-abc" is tried as is; the cut at "-x" then skips the one-letter
                // subtag, giving "de-CH", then "de"; when no dash is left it returns "".
                val subTag = targetLocaleTag.substring(0, end)
                // asList makes indexOf an exact, case-sensitive linear search on each try.
                if (supportedLocaleTags.asList().indexOf(subTag) > -1) return subTag
                end = subTag.lastIndexOf("-")
                if (end < 0) return ""
                // Drop a single-letter subtag together with the one before it
                if (end >= 2 && subTag[end - 2] == '-') end -= 2
            }

        }

        @JvmStatic
        fun applyIconTintAndMode(
            layout: TextInputLayout,
            button: CheckableImageButton,
            tintList: ColorStateList?,
            tintMode: PorterDuff.Mode?
        ) {
            var drawable = button.drawable
            if (drawable != null) {
                // The drawable is mutated before any tint is set, so the changes stay off other
                // users of the same drawable.
                drawable = drawable.mutate()
                if (tintList != null && tintList.isStateful) {
                    val layoutState = layout.drawableState
                    val btnState = button.drawableState
                    val merged = layoutState.copyOf(layoutState.size + btnState.size)
                    System.arraycopy(btnState, 0, merged, layoutState.size, btnState.size)
                    val colorForState = tintList.getColorForState(merged, tintList.defaultColor)
                    drawable.setTintList(ColorStateList.valueOf(colorForState))
                } else {
                    // A non-stateful tint, or null, is applied as given; null removes any tint.
                    drawable.setTintList(tintList)
                }
                // A null mode leaves the drawable's current tint mode in place.
                if (tintMode != null) {
                    drawable.setTintMode(tintMode)
                }
            }
            // The drawable is set again only when mutate returned a new instance.
            if (button.drawable !== drawable) {
                button.setImageDrawable(drawable)
            }
        }

        @JvmStatic
        fun unwrapCompletion(payload: Any?): Any? {
            // A ResultHolder yields its wrapped cause when that is non-null; a holder with a null
            // cause, or any other payload, is returned as it is.
            if (payload is ResultHolder) {
                val cause = payload.wrapped
                if (cause != null) {
                    return cause
                }
            }
            return payload
        }

        @JvmStatic
        fun selectBestLocale(locales: Array<String>): LocaleSelection {
            // Tags are tried in input order; the first one that ICU matches without fallback wins.
            val result = LocaleSelection(18)
            for (localeTag in locales) {
                val parsedTag = LocaleParsing.parse(localeTag)
                val availableLocales = ULocale.getAvailableLocales()
                // The tag is validated and stripped of extensions before matching, but its
                // extensions are copied into the result when it wins.
                parsedTag.validate()
                val builder = ULocale.Builder()
                builder.setLocale(parsedTag.uLocale)
                builder.clearExtensions()
                val candidates = arrayOf(builder.build())
                val isFallback = BooleanArray(1)
                var candidate: ULocale? = ULocale.acceptLanguage(candidates, availableLocales, isFallback)
                // A match that acceptLanguage reached only through fallback counts as no match.
                if (isFallback[0] || candidate == null) {
                    candidate = null
                }
                if (candidate != null) {
                    result.locale = LocaleInfo(candidate)
                    result.extensions = parsedTag.extensions()
                    return result
                }
            }
            // With no exact match the default FORMAT locale is used, and the extensions are not
            // set.
            result.locale = LocaleInfo(ULocale.getDefault(ULocale.Category.FORMAT))
            return result

        }

        @JvmStatic
        fun wrapWithPairs(substitution: TypeSubstitution): TypeSubstitution {
            // A substitution that is not indexed is only wrapped, with 0 as its second argument.
            if (substitution !is IndexedTypeSubstitution) return WrappedSubstitution(substitution, 0)
            val map =
                substitution.arguments.zip(substitution.parameters).map { (first, second) ->
                    wrapTypeProjection(first, second)
                }
                    .toTypedArray()
            // The result keeps the original parameters and the wrapped arguments, with true as the
            // flag.
            return IndexedTypeSubstitution(substitution.parameters, map, true)
        }

        @JvmStatic
        fun filterAvailableLocales(locales: Array<String>): Array<String> {
            val availableLocales: MutableList<String> = ArrayList<String>()
            for (locale in locales) {
                val fullLocale: LocaleInfo = LocaleParsing.parse(locale)
                // Uses ICU's installed locales, unlike filterSupportedLocales, which uses the JDK
                // tag list and truncation.
                val installedLocales = ULocale.getAvailableLocales()
                fullLocale.validate()
                val builder = ULocale.Builder()
                builder.setLocale(fullLocale.uLocale)
                builder.clearExtensions()
                val candidates = arrayOf(builder.build())
                val isFallback = BooleanArray(1)
                var match: ULocale? = ULocale.acceptLanguage(candidates, installedLocales, isFallback)
                // Only matches that need no fallback count; every input tag that matches is kept
                // in input order.
                if (isFallback[0] || match == null) {
                    match = null
                }
                if (match != null) {
                    availableLocales.add(locale)
                }
            }
            return availableLocales.toTypedArray()
        }

        // Writes one trie node for options[indexStart until indexEnd], all sharing the first `start` bytes
        @JvmStatic
        fun writeTrieNodes(
            base: Long,
            buffer: Buffer,
            start: Int,
            options: List<ByteString>,
            indexStart: Int,
            indexEnd: Int,
            callerIndices: List<Int>,
        ) {
            // Node layout in words: a header (a positive branch count, or minus the shared-prefix
            // length), the index of the option ending here or -1, the bytes, then targets. Each
            // target is either an option index, which is never negative, or a negated absolute
            // word offset to a child node.
            require(indexStart < indexEnd)
            for (i in indexStart until indexEnd) {
                val optionBytes: ByteString = options[i]
                require(optionBytes.size >= start)
            }

            var indexFrom = indexStart
            var lead: ByteString = options[indexFrom]
            val lastOption: ByteString = options[indexEnd - 1]

            var endingOptionIndex = -1
            // When the first option is exactly the shared prefix, it ends at this node, so its
            // index goes into the header and it is left out of the branches.
            if (start == lead.size) {
                endingOptionIndex = callerIndices[indexFrom]
                indexFrom++
                lead = options[indexFrom]
            }
            // Sorted order means differing first and last bytes at start imply at least two
            // distinct bytes, so this is a branch node; otherwise every option shares that byte
            // and a prefix node compresses the run.
            if (lead[start] != lastOption[start]) {
                // Counts distinct bytes by counting changes between neighbors; bytes a, a, b, c
                // give 3.
                var branchCount = 1
                for (i in indexFrom + 1 until indexEnd) {
                    if (options[i - 1][start] != options[i][start]) {
                        branchCount++
                    }
                }
                // Children start right after this node: its 2 header words, one byte word per
                // branch and one target word per branch.
                val childNodeOffset = base + buffer.size / 4L + 2L + branchCount * 2
                buffer.writeInt(branchCount)
                buffer.writeInt(endingOptionIndex)
                for (i in indexFrom until indexEnd) {
                    val byte = options[i][start]
                    if (i == indexFrom || byte != options[i - 1][start]) {
                        buffer.writeInt(byte.toInt() and 0xFF)
                    }
                }
                // Children are written into their own buffer and appended after this node, so the
                // offset of each child is childNodeOffset plus what was written before it.
                val childNodes = Buffer()
                var rangeStart = indexFrom
                while (rangeStart < indexEnd) {
                    val branchByte = options[rangeStart][start]
                    var rangeEnd = rangeStart + 1
                    while (rangeEnd < indexEnd && branchByte == options[rangeEnd][start]) {
                        rangeEnd++
                    }
                    // A branch holding one option that ends right after this byte stores that
                    // option's index directly instead of a child node.
                    if (rangeStart + 1 == rangeEnd && start + 1 == options[rangeStart].size) {
                        buffer.writeInt(callerIndices[rangeStart])
                    } else {
                        buffer.writeInt(-1 * (childNodeOffset + childNodes.size / 4L).toInt())
                        writeTrieNodes(
                            childNodeOffset,
                            childNodes,
                            start + 1,
                            options,
                            rangeStart,
                            rangeEnd,
                            callerIndices
                        )
                    }
                    rangeStart = rangeEnd
                }
                buffer.writeAll(childNodes)
            } else {
                // In sorted order the first and last options share what every option in the range
                // shares, so their common run from start is the node's prefix.
                val prefixIndex = min(lead.size, lastOption.size)
                var scanIndex = start
                while (scanIndex < prefixIndex && lead[scanIndex] == lastOption[scanIndex]) {
                    scanIndex++
                }
                val sharedPrefixLength = scanIndex - start
                // Example: "abcx" and "abcz" from start 0 share 3 bytes, so the header is -3 and
                // the child begins after 2 + 3 + 1 words.
                val childNodeOffset = base + buffer.size / 4L + 2L + sharedPrefixLength.toLong() + 1L
                buffer.writeInt(-sharedPrefixLength)
                buffer.writeInt(endingOptionIndex)
                for (startIndex in start until scanIndex) {
                    val byte = lead[startIndex]
                    buffer.writeInt(byte.toInt() and 0xFF)
                }
                // A single remaining option must end exactly at the prefix, which check enforces,
                // and its index is the only target.
                if (indexFrom + 1 == indexEnd) {
                    check(scanIndex == options[indexFrom].size)
                    buffer.writeInt(callerIndices[indexFrom])
                } else {
                    val childNodes = Buffer()
                    buffer.writeInt(-1 * (childNodeOffset + childNodes.size / 4L).toInt())
                    writeTrieNodes(
                        childNodeOffset,
                        childNodes,
                        scanIndex,
                        options,
                        indexFrom,
                        indexEnd,
                        callerIndices
                    )
                    buffer.writeAll(childNodes)
                }
            }
        }

        @JvmStatic
        fun toScaleType(native: Int): ImageView.ScaleType {
            // Native value 4, and any value outside 0 to 6, falls through to CENTER.
            return when (native) {
                0 -> ImageView.ScaleType.FIT_XY
                1 -> ImageView.ScaleType.FIT_START
                2 -> ImageView.ScaleType.FIT_CENTER
                3 -> ImageView.ScaleType.FIT_END
                5 -> ImageView.ScaleType.CENTER_CROP
                6 -> ImageView.ScaleType.CENTER_INSIDE
                else -> ImageView.ScaleType.CENTER
            }
        }

        @JvmStatic
        fun copyResourceToFile(target: File, resources: Resources, id: Int): Boolean {
            var input: InputStream? = null
            try {
                // Exceptions from opening the resource propagate; the stream is closed in every
                // case, and a failure on close is ignored.
                input = resources.openRawResource(id)
                return copyStreamToFile(target, input)
            } finally {
                if (input != null) {
                    try {
                        input.close()
                    } catch (ignored: IOException) {
                    }
                }
            }
        }

        @JvmStatic
        fun copyStreamToFile(target: File, stream: InputStream): Boolean {
            // Disk writes are allowed for this thread only while copying; the old policy is
            // restored in finally on every path.
            val oldPolicy = StrictMode.allowThreadDiskWrites()
            var output: FileOutputStream? = null
            return try {
                // The target is overwritten, not appended to; the input stream is left open for
                // the caller to close.
                output = FileOutputStream(target, false)
                val buf = ByteArray(1024)
                var len: Int
                while (stream.read(buf).also { len = it } != -1) {
                    output.write(buf, 0, len)
                }
                true
            } catch (e: IOException) {
                // An IOException is logged and turned into false, so a partly written file can
                // remain.
                Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.message)
                false
            } finally {
                if (output != null) {
                    try {
                        output.close()
                    } catch (ignored: IOException) {
                    }
                }
                StrictMode.setThreadPolicy(oldPolicy)
            }
        }

        @JvmStatic
        fun wrapTypeProjection(projection: TypeProjection, parameter: TypeParameter?): TypeProjection {
            // Projections with no parameter or with invariant kind are returned unchanged.
            return if (parameter == null || projection.projectionKind() == ProjectionVariance.INVARIANT) projection
            else {
                // When the variance matches, a star projection becomes a lazily computed type and
                // any other becomes a plain projection of its type; a mismatch is wrapped as a
                // captured type.
                if (parameter.getVariance() == projection.projectionKind()) {
                    if (projection.isStarProjection()) {
                        SimpleProjection(LazyProjectionType(StorageHolders.DEFAULT, ProjectionThunk(5, projection)))
                    } else {
                        SimpleProjection(projection.getType())
                    }
                } else {
                    SimpleProjection(CapturedProjectionType(projection, CaptureConstructor(projection), false, TypeAttributeSet.EMPTY))
                }
            }
        }

        // Encodes `value` as `exp` base-83 digits, most significant first
        @JvmStatic
        fun encodeBase83(value: Int, exp: Int): String {
            var enc = ""
            val chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz#\$%*+,-.:;=?@[]^_{|}~"
            for (i in 1..exp)
                // Each digit is the quotient by 83^(exp−i) taken mod 83. Example: value 100 with
                // exp 2 gives digits 1 and 17, so "1H". Values too large for exp digits lose their
                // high digits.
                enc += chars[((value.toFloat() / 83.toFloat().pow(exp - i)) % 83).toInt()]
            return enc
        }

        // Walks the segment list until the segment with the given id, appending new segments as needed
        @JvmStatic
        fun advanceToSegment(
            start: ChannelSegment,
            id: Long,
            createNext: (Long, LinkedSegment) -> LinkedSegment
        ): Any {
            var current: LinkedSegment = start
            // Stops at the first segment that is not removed and whose id is at least the target,
            // so a removed target is passed over.
            while (current.id < id || current.isRemoved()) {
                val next = current.nextOrClosed()
                if (next === CLOSED) {
                    return CLOSED
                }
                var segment = next as LinkedSegment?
                if (segment == null) {
                    // The new segment gets the next id. If another thread linked one first,
                    // trySetNext fails and the loop reads that thread's segment instead.
                    segment = createNext(current.id + 1L, current)
                    if (!current.trySetNext(segment)) {
                        continue
                    }
                    // current may have been removed while the new segment was being linked;
                    // removing it now keeps the chain free of removed segments.
                    if (current.isRemoved()) {
                        current.remove()
                    }
                }
                current = segment
            }
            return current
        }

        @JvmStatic
        fun primitiveArrayType(elementType: CppValueType): ExpectedType {
            // Only the element type is recorded, as the single parameter of PRIMITIVE_ARRAY.
            return ExpectedType(SingleType(CppValueType.PRIMITIVE_ARRAY, arrayOf(ExpectedType(elementType))))
        }

        @JvmStatic
        fun buildPathKey(signature: MemberSignature): MemberSignatureKey {
            // Method keys join name and descriptor directly; field keys put '#' between them.
            return when (signature) {
                is MethodSignature -> MemberSignatureKey(signature.name + signature.descriptor)
                is FieldSignature -> MemberSignatureKey("${signature.name}#${signature.descriptor}")
                else -> throw NoWhenBranchMatchedException()
            }
        }

        @JvmStatic
        fun toExpectedType(descriptor: TypeDescriptor): ExpectedType {
            val clazz = descriptor.typeInfo.jClass
            when {
                // Primitive and boxed forms map to the same CppValueType; String must match
                // exactly.
                clazz == Int::class.javaPrimitiveType || clazz == Int::class.javaObjectType ->
                    return ExpectedType(SingleType(CppValueType.INT, null))

                clazz == Long::class.javaPrimitiveType || clazz == Long::class.javaObjectType ->
                    return ExpectedType(SingleType(CppValueType.LONG, null))

                clazz == Double::class.javaPrimitiveType || clazz == Double::class.javaObjectType ->
                    return ExpectedType(SingleType(CppValueType.DOUBLE, null))

                clazz == Float::class.javaPrimitiveType || clazz == Float::class.javaObjectType ->
                    return ExpectedType(SingleType(CppValueType.FLOAT, null))

                clazz == Boolean::class.javaPrimitiveType || clazz == Boolean::class.javaObjectType ->
                    return ExpectedType(SingleType(CppValueType.BOOLEAN, null))

                clazz == String::class.java ->
                    return ExpectedType(SingleType(CppValueType.STRING, null))
            }
            // isAssignableFrom holds when clazz is List itself or one of its supertypes. The first
            // type parameter becomes the element type; without one the check falls through.
            if (clazz.isAssignableFrom(List::class.java)) {
                descriptor.params.firstOrNull()?.let { t ->
                    return ExpectedType(
                        SingleType(
                            CppValueType.LIST,
                            arrayOf(toExpectedType(t))
                        )
                    )
                }
            }
            if (clazz.isAssignableFrom(Map::class.java)) {
                // Only the value type, the second parameter, is kept for MAP; keys are not
                // described.
                descriptor.params.getOrNull(1)?.let { t ->
                    val valueType = toExpectedType(t)
                    val mapType = SingleType(CppValueType.MAP, arrayOf(valueType))
                    return ExpectedType(mapType)
                }
            }
            // Reached for any other class, or for List and Map descriptors that lack the needed
            // parameter.
            throw CodedException("Cannot obtain ExpectedType form '$descriptor'.", null)
        }

        @JvmStatic
        fun getAvailableLanguageTags(): Array<String> {
            // Converts every JDK locale to a BCP 47 tag for findSupportedLanguage to match
            // against.
            return Locale.getAvailableLocales()
                .map { it.toLanguageTag() }
                .toTypedArray()
        }


    }
}
