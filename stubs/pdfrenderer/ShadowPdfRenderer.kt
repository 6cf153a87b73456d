/*
 * android.graphics.pdf.PdfRenderer 与 PdfRenderer.Page 的 Robolectric 替身。
 * 设备上由系统的原生库解析与渲染 PDF，Robolectric 没有这部分实现；这里交给 Apache PDFBox：
 * 真实的页数、页面尺寸（单位：点）、密码校验，并把页面像素画进目标 Bitmap。
 * 只实现插件调用到的成员；在 src/test/resources/robolectric.properties 中注册。
 */
package stubs.pdfrenderer

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    private lateinit var input: ParcelFileDescriptor
    lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) = load(input, "")

    @Implementation(minSdk = 35)
    protected fun __constructor__(input: ParcelFileDescriptor, params: LoadParams) = load(input, params.password ?: "")

    private fun load(input: ParcelFileDescriptor, password: String) {
        this.input = input
        val bytes = FileInputStream(input.fileDescriptor).readBytes()
        // 与系统一致：缺少或错误的密码抛出 SecurityException，无法解析抛出 IOException
        document = try {
            Loader.loadPDF(bytes, password)
        } catch (e: InvalidPasswordException) {
            throw SecurityException(e)
        }
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        // Unlike the platform, this stub throws no IllegalStateException while another page is
        // open, and no IllegalArgumentException for an index out of range.
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index)
        )
    }

    @Implementation
    protected fun close() {
        document.close()
        input.close()
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var document: PDDocument
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        this.document = Shadow.extract<ShadowPdfRenderer>(renderer).document
        this.index = index
    }

    @Implementation
    protected fun getWidth(): Int = Math.round(document.getPage(index).cropBox.width)

    @Implementation
    protected fun getHeight(): Int = Math.round(document.getPage(index).cropBox.height)

    // 没有 destClip 与 transform 时，页面缩放铺满整个目标位图，画在位图原有像素之上
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        // This stub ignores destClip, transform and renderMode and never checks for an ARGB_8888
        // bitmap, whereas the platform applies the clip and matrix and throws
        // IllegalArgumentException for other bitmap configs.
        val width = destination.width
        val height = destination.height
        val pixels = IntArray(width * height)
        destination.getPixels(pixels, 0, width, 0, 0, width, height)
        // PDFBox 先把页面区域清成背景色：页面画在透明层上，再叠到原有像素上
        val page = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val pageGraphics = page.createGraphics()
        pageGraphics.background = java.awt.Color(0, 0, 0, 0)
        PDFRenderer(document).renderPageToGraphics(index, pageGraphics, width.toFloat() / getWidth(), height.toFloat() / getHeight())
        pageGraphics.dispose()
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, width, height, pixels, 0, width)
        val graphics = image.createGraphics()
        graphics.drawImage(page, 0, 0, null)
        graphics.dispose()
        image.getRGB(0, 0, width, height, pixels, 0, width)
        destination.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    /**
     * This stub leaves the body empty, whereas the platform marks the page closed so another page
     * can be opened.
     */
    @Implementation
    protected fun close() {
    }
}
