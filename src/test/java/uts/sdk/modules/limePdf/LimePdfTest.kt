/*
 * Robolectric tests of the PDF module, driven through its …ByJs functions with small PDFs that
 * PDFBox writes into the host cache. Every callback is recorded in calls with its first argument,
 * and complete counts down a latch; awaitComplete waits on the latch and expects exactly two
 * calls, a result or error followed by complete. Viewer tests must also build LimePDFFActivity
 * from the intent the host recorded and idle the main looper, because the viewer reports on the UI
 * thread. Render tests only wait on the latch.
 */
package uts.sdk.modules.limePdf

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.HostActivity
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LimePdfTest {
    private lateinit var host: HostActivity
    private lateinit var pdf: File
    // 回调记录：名称与参数
    private val calls = mutableListOf<Pair<String, Any?>>()
    /**
     * Good for one call only; renderFailure replaces it and clears calls so that one test can make
     * several calls.
     */
    private var completed = CountDownLatch(1)

    @Before
    fun setUp() {
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        pdf = makePdf(File(host.cacheDir, "doc.pdf"), null)
    }

    // 三页、尺寸各不相同，每页除 10 点的白边外填满一种颜色
    private fun makePdf(file: File, password: String?): File {
        PDDocument().use { doc ->
            listOf(Triple(200f, 100f, Color.RED), Triple(100f, 300f, Color.GREEN), Triple(150f, 150f, Color.BLUE)).forEach { (w, h, color) ->
                val page = PDPage(PDRectangle(w, h))
                doc.addPage(page)
                PDPageContentStream(doc, page).use {
                    it.setNonStrokingColor(java.awt.Color(color))
                    it.addRect(10f, 10f, w - 20, h - 20)
                    it.fill()
                }
            }
            // The same password is used for owner and user, so opening the file requires it.
            if (password != null) doc.protect(StandardProtectionPolicy(password, password, AccessPermission()))
            doc.save(file)
        }
        return file
    }

    private fun callback(name: String) = UTSCallback { args ->
        synchronized(calls) { calls.add(name to args.getOrNull(0)) }
        // The entry is added before the countdown, so awaitComplete already sees it.
        if (name == "complete") completed.countDown()
    }

    private fun renderPageOptions(url: String, page: Number) = RenderPageOptionsJSONObject().also {
        it.url = url
        it.page = page
        it.success = callback("success")
        it.fail = callback("fail")
        it.complete = callback("complete")
    }

    private fun awaitComplete() {
        assertTrue(completed.await(20, TimeUnit.SECONDS))
        // Exactly two calls: a success or a fail, then complete.
        assertEquals(2, calls.size)
    }

    // 启动 PDFLauncher 打开的页面，并等它在主线程回调
    private fun openViewer(options: OpenPDFOptionsJSONObject): LimePDFFActivity {
        options.success = callback("success")
        options.fail = callback("fail")
        options.complete = callback("complete")
        openPDFByJs(options)
        // The intent that openPDF caused the host to start; Robolectric only recorded it.
        val intent = shadowOf(host).nextStartedActivity
        val viewer = Robolectric.buildActivity(LimePDFFActivity::class.java, intent).setup().get()
        val end = System.currentTimeMillis() + 20000
        // Callbacks posted through runOnUiThread run only while the paused main looper is idled.
        while (completed.count > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        awaitComplete()
        return viewer
    }

    /**
     * Depth-first list of a view and all its descendants, root first.
     */
    private fun views(group: View): List<View> =
        listOf(group) + if (group is ViewGroup) (0 until group.childCount).flatMap { views(group.getChildAt(it)) } else emptyList()

    @Test
    fun openPDFShowsEveryPageAndStartsAtThePageAsked() {
        val viewer = openViewer(OpenPDFOptionsJSONObject().also { it.url = pdf.path; it.page = 2; it.spacing = 8 })
        val success = calls[0].second as OpenPDFSuccess
        assertEquals("success" to 2, calls[0].first to success.page)
        assertEquals(3, success.pageCount)
        val all = views(viewer.window.decorView)
        val images = all.filterIsInstance<ImageView>().filter { it !is Button }
        // 每页按屏幕宽度渲染，高度随页面比例
        val width = viewer.resources.displayMetrics.widthPixels
        // Heights are width × page height / page width: width × 100 / 200, width × 300 / 100 and
        // width × 150 / 150.
        assertEquals(listOf(width / 2, width * 3, width), images.map { it.drawable.intrinsicHeight })
        val close = all.filterIsInstance<Button>().single { it.text == "关闭" }
        assertEquals(R.drawable.close, shadowOf(close.background).createdFromResId)
        close.performClick()
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun openPDFWithAWrongPasswordFailsAndCloses() {
        val locked = makePdf(File(host.cacheDir, "locked.pdf"), "secret")
        // The wrong password must make the open fail with the ERR_OPEN_FAILED message and finish
        // the viewer.
        val viewer = openViewer(OpenPDFOptionsJSONObject().also { it.url = locked.path; it.password = "wrong" })
        assertEquals("fail" to errMsgMap[ERR_OPEN_FAILED], calls[0].first to (calls[0].second as OpenPDFFail).errMsg)
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun openPDFWithThePasswordOpens() {
        val locked = makePdf(File(host.cacheDir, "locked.pdf"), "secret")
        openViewer(OpenPDFOptionsJSONObject().also { it.url = locked.path; it.password = "secret" })
        assertEquals(3, (calls[0].second as OpenPDFSuccess).pageCount)
    }

    @Test
    fun renderPageWritesAPngAtTheDpi() {
        // dpi 144 doubles the 100×300-point page 2 to 200×600 pixels.
        renderPageByJs(renderPageOptions(pdf.path, 2).also { it.dpi = 144 })
        awaitComplete()
        val result = calls[0].second as RenderPageResult
        assertEquals(listOf(200, 600, 2, 3), listOf(result.width, result.height, result.page, result.pageCount))
        assertTrue(result.path.startsWith(host.cacheDir.absolutePath + "/lime-pdf/") && result.path.endsWith(".png"))
        val bitmap = BitmapFactory.decodeFile(result.path)
        assertEquals(200 to 600, bitmap.width to bitmap.height)
        // Pixel (100, 300) lies inside the green fill; pixel (5, 5) lies in the 20-pixel margin
        // that eraseColor left white.
        assertEquals(Color.GREEN to Color.WHITE, bitmap.getPixel(100, 300) to bitmap.getPixel(5, 5))
    }

    @Test
    fun renderPageAsBase64GivesAJpegDataUrl() {
        renderPageByJs(renderPageOptions(pdf.path, 1).also { it.format = "jpg"; it.quality = 80; it.asBase64 = true })
        awaitComplete()
        val path = (calls[0].second as RenderPageResult).path
        assertTrue(path.startsWith("data:image/jpeg;base64,"))
        // The Base64 payload starts after the first comma of the data URL.
        val bytes = Base64.decode(path.substringAfter(","), Base64.DEFAULT)
        // Page 1 is 200 points wide, and at the default 72 dpi that gives 200 pixels.
        assertEquals(200, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
        // With asBase64 set, no file is written; a missing directory also passes, because
        // listFiles returns null.
        assertTrue(File(host.cacheDir, "lime-pdf").listFiles().isNullOrEmpty())
    }

    // 渲染 url 的第 1 页，返回 fail 收到的错误
    private fun renderFailure(url: String): PDFError {
        calls.clear()
        completed = CountDownLatch(1)
        renderPageByJs(renderPageOptions(url, 1))
        awaitComplete()
        assertEquals("fail", calls[0].first)
        return calls[0].second as PDFError
    }

    @Test
    fun renderPageFailsWithTheCodeOfEachFault() {
        val missing = renderFailure(host.cacheDir.path + "/missing.pdf")
        assertEquals(ERR_FILE_NOT_FOUND to errMsgMap[ERR_FILE_NOT_FOUND], missing.errCode to missing.errMsg)
        // The file exists but is not a PDF, so it gets the open error rather than the not-found
        // error.
        val notPdf = File(host.cacheDir, "text.pdf").apply { writeText("not a pdf") }
        assertEquals(ERR_OPEN_FAILED, renderFailure(notPdf.path).errCode)
    }

    private fun renderPagesOf(vararg pages: Number) {
        renderPagesByJs(RenderPagesOptionsJSONObject().also {
            it.url = pdf.path
            it.pages = UTSArray<Number>().apply { addAll(pages) }
            it.success = callback("success")
            it.fail = callback("fail")
            it.complete = callback("complete")
        })
        awaitComplete()
    }

    @Test
    fun renderPagesRendersThePagesListedInOrder() {
        renderPagesOf(3, 1)
        val result = calls[0].second as RenderPagesResult
        // Results keep the requested order; at 72 dpi the widths equal the page widths in points,
        // 150 and 200.
        assertEquals(listOf(3, 1), result.images.map { it.page })
        assertEquals(listOf(150, 200), result.images.map { BitmapFactory.decodeFile(it.path).width })
        assertEquals(3, result.pageCount)
    }

    @Test
    fun renderPagesFailsWholeWhenAPageIsOutOfRange() {
        // Page 4 of 3 fails the whole call with no partial success.
        renderPagesOf(1, 4)
        assertEquals("fail" to ERR_PAGE_OUT_OF_RANGE, calls[0].first to (calls[0].second as PDFError).errCode)
    }

    @Test
    fun getPDFInfoGivesThePageCountOrNull() {
        // getPDFInfoByJs blocks until it has an answer, so no waiting is needed.
        assertEquals(3, getPDFInfoByJs(pdf.path)!!.pageCount)
        assertNull(getPDFInfoByJs(host.cacheDir.path + "/missing.pdf"))
    }

    @Test
    fun anHttpUrlIsDownloadedFirst() {
        // Port 0 lets the system choose a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/doc.pdf") { exchange ->
            exchange.sendResponseHeaders(200, pdf.length())
            exchange.responseBody.use { it.write(pdf.readBytes()) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:" + server.address.port
            assertEquals(3, getPDFInfoByJs("$base/doc.pdf")!!.pageCount)
            // No context serves /none.pdf, so the server answers with an error status and the
            // download fails as not found.
            assertEquals(ERR_FILE_NOT_FOUND, renderFailure("$base/none.pdf").errCode)
        } finally {
            server.stop(0)
        }
    }
}
