/*
 * Tests drive the move operation inherited from WebpFontUtils through Handler, a file-backed
 * scope. A non-null existing destination ends the move with that Uri and leaves the source alone.
 * Otherwise the pending operation built by createMoveRequest copies the file, and the source is
 * deleted afterwards. A failed delete surfaces as CodedException with code 28.
 */
package unnamed

import android.net.Uri
import android.view.*
import androidx.coordinatorlayout.widget.CoordinatorLayout
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoveTest {
    @get:Rule val tmp = TemporaryFolder()

    // Scope over doc; its operations copy the source into the folder doc.
    class Handler(val doc: File, val existing: Uri? = null) : WebpFontUtils(), SourceDocument {
        override fun delete() = doc.delete()
        override fun getScope() = this
        override fun existingDestination(operation: PendingOperation) = existing
        // run copies the scope's file to a file of the source's name inside this handler's doc and
        // returns its file Uri. Kotlin's copyTo creates missing parent folders, which is why
        // folder t need not exist beforehand.
        override fun createMoveRequest(source: SourceDocument, request: MoveParams) = object : PendingOperation {
            override suspend fun run(scope: SourceDocument) =
                Uri.fromFile((scope as Handler).doc.copyTo(File(doc, (source as Handler).doc.name)))
        }
        // These members only satisfy the base class and interface. Each throws NotImplementedError
        // if called, so a passing test shows that move reached none of them.
        override fun setChildMargins(params: ViewGroup.MarginLayoutParams, top: Int, bottom: Int) = TODO()
        override fun getChildMargin(params: ViewGroup.MarginLayoutParams) = TODO()
        override fun getScrollFraction(velocityX: Int) = TODO()
        override fun canDragView(view: View, velocity: Float) = TODO()
        override fun getDragState() = TODO()
        override fun getSheetTag() = TODO()
        override fun canSwipeDismiss(coefficientOfFriction: Float) = TODO()
        override fun getMaxOffset() = TODO()
        override fun getMinOffset() = TODO()
        override fun getSettleState() = TODO()
        override fun isSettleAllowed(x: Float, y: Float) = TODO()
        override fun isViewDraggable(view: View) = TODO()
        override fun getCoordinatorOffset(coordinatorLayout: CoordinatorLayout) = TODO()
        override fun getViewOffset(view: View) = TODO()
        override fun getMinExtent() = TODO()
    }

    // Moves src to the folder t.
    private fun move(src: File, existing: Uri? = null) = runBlocking {
        // runBlocking runs the suspending move. The lambda given to MoveParams yields the
        // destination handler for folder t under the temporary root.
        Handler(src, existing).move(MoveParams { Handler(File(tmp.root, "t")) })
    }

    @Test fun movesAndDeletesSource() {
        val src = tmp.newFile("a")
        // The Uri of t/a comes back and the source is gone afterwards, so the delete ran after the
        // copy.
        assertEquals(Uri.fromFile(File(tmp.root, "t/a")), move(src))
        assertFalse(src.exists())
    }

    @Test fun existingDestinationEndsMove() {
        val src = tmp.newFile("a")
        // assertSame shows the Uri from existingDestination is returned as is. No copy happens, so
        // t is never created, and the source survives.
        assertSame(Uri.EMPTY, move(src, Uri.EMPTY))
        assertTrue(src.exists())
        assertFalse(File(tmp.root, "t").exists())
    }

    @Test fun undeletableSourceGivesCode28() {
        // newFolder("d", "x") creates d/x, and its parent d cannot be removed by File.delete
        // because it still holds x.
        val src = tmp.newFolder("d", "x").parentFile // a folder that is not empty
        // A delete that returns false after the copy is reported as this exception, not as a
        // normal result.
        assertEquals(28, assertThrows(CodedException::class.java) { move(src) }.code)
    }
}
