/*
 * Turns a PDF named by a local path, an http(s) address or an app path into a local file, opens it
 * with Android's PdfRenderer and either renders pages to PNG or JPEG images, counts its pages, or
 * passes the options to LimePDFFActivity for viewing. Every failure travels as a PDFException
 * whose errCode selects a message in errMsgMap. renderPage and renderPages run through runPDFTask
 * on a new thread, so their success or fail callback and then complete arrive on that thread,
 * while getPDFInfo blocks its caller. The …ByJs functions copy JSON-object options into typed
 * options and forward each callback.
 */
package uts.sdk.modules.limePdf

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Base64
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import uts.sdk.modules.limeVideoThumb.ASSETS_PATH
import uts.sdk.modules.limeVideoThumb.copyFile

// 错误码
const val ERR_FILE_NOT_FOUND = 1001
const val ERR_OPEN_FAILED = 1002
const val ERR_PAGE_OUT_OF_RANGE = 1003
const val ERR_SAVE_FAILED = 1004

// 错误码对应的错误信息
val errMsgMap: Map<Number, String> = mapOf(
    ERR_FILE_NOT_FOUND to "文件不存在或下载失败",
    ERR_OPEN_FAILED to "PDF文件打开失败（格式错误或密码错误）",
    ERR_PAGE_OUT_OF_RANGE to "页码超出范围",
    ERR_SAVE_FAILED to "图片保存失败"
)

// 带错误码的异常，fail 回调时转为 PDFErrorImpl
class PDFException(val errCode: Int) : Exception()

/**
 * 取得文档的本地文件：已存在的本地路径直接使用；http(s) 地址先下载到缓存目录；
 * 其余经 convert2AbsFullPath 转换，android_asset 中的文件先复制到缓存目录
 */
fun getPDFFile(url: String): File {
    // Checked first, so an existing local path is never downloaded or converted.
    if (File(url).exists()) {
        return File(url);
    }
    // The current milliseconds make the name, so each download or asset copy creates a new file in
    // the cache that nothing here removes.
    val cachePath = UTSAndroid.getAppCachePath() + "lime-pdf/_" + System.currentTimeMillis() + ".pdf";
    if (url.startsWith("http://") || url.startsWith("https://")) {
        try {
            val file = File(cachePath);
            file.parentFile?.mkdirs();
            URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } };
            return file;
        } catch (e: Throwable) {
            throw PDFException(ERR_FILE_NOT_FOUND);
        }
    }
    var path = UTSAndroid.convert2AbsFullPath(url);
    // copyFile is tried only for asset paths. If the copy fails, the converted path is kept and
    // the existence check below decides.
    if (path.startsWith(ASSETS_PATH) && copyFile(path, cachePath)) {
        path = cachePath;
    }
    if (!File(path).exists()) {
        throw PDFException(ERR_FILE_NOT_FOUND);
    }
    return File(path);
}

// 打开文档；password 经 PdfRenderer 的 LoadParams 传入（SDK 35 起才有）
fun openPDFDocument(url: String, password: String? = null): PdfRenderer {
    // Errors from getPDFFile propagate unchanged before any descriptor is opened.
    val input = ParcelFileDescriptor.open(getPDFFile(url), ParcelFileDescriptor.MODE_READ_ONLY);
    try {
        // The password is used only on API 35 and above; on older versions the file is opened
        // without it.
        if (password != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return PdfRenderer(input, LoadParams.Builder().setPassword(password).build());
        }
        return PdfRenderer(input);
    } catch (e: Throwable) {
        input.close();
        throw PDFException(ERR_OPEN_FAILED);
    }
}

// 把一页渲染到白底位图
fun renderPDFBitmap(page: PdfRenderer.Page, width: Int, height: Int, renderMode: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // render draws only the page content, so the white fill is what shows in areas the page leaves
    // unpainted, such as a blank margin.
    bitmap.eraseColor(Color.WHITE);
    // With a null clip and a null transform, the page is scaled to fill the whole bitmap.
    page.render(bitmap, null, null, renderMode);
    return bitmap;
}

/**
 * 按 dpi 渲染一页（页码从 1 开始）：png 或 jpg 写入缓存目录 lime-pdf/，asBase64 时返回 data URL
 */
fun renderPDFImage(renderer: PdfRenderer, pageNumber: Number, dpi: Number?, format: String?, quality: Number?, asBase64: Boolean?): RenderPageResult {
    // Converts the 1-based page number to an index; toInt drops any fraction. For a 3-page file,
    // page 0 gives -1 and page 4 gives 3, and both fail the range check.
    val index = pageNumber.toInt() - 1;
    if (index < 0 || index >= renderer.pageCount) {
        throw PDFException(ERR_PAGE_OUT_OF_RANGE);
    }
    // 72 dpi 时一个像素对应一个 PDF 点
    val scale = (dpi ?: 72).toFloat() / 72;
    // Example: with dpi 144, scale is 2, so a 100×300-point page becomes 200×600 pixels. The page
    // is closed by use before the next one is opened, since PdfRenderer allows only one open page
    // at a time.
    val bitmap = renderer.openPage(index).use { page ->
        renderPDFBitmap(page, (page.width * scale).roundToInt(), (page.height * scale).roundToInt(), PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
    };
    // Only the exact strings "jpg" and "jpeg" choose JPEG; null, "png" or any other value gives
    // PNG.
    val jpeg = format == "jpg" || format == "jpeg";
    val bytes = ByteArrayOutputStream();
    // Quality defaults to 100 and has no effect on PNG. If compress returns false, the call fails
    // with ERR_SAVE_FAILED.
    if (!bitmap.compress(if (jpeg) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG, (quality ?: 100).toInt(), bytes)) {
        throw PDFException(ERR_SAVE_FAILED);
    }
    // The data URL is always built. It stays the result only when asBase64 is true; for null or
    // false it is replaced below by the path of a written file.
    var path = "data:image/" + (if (jpeg) "jpeg" else "png") + ";base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    if (asBase64 != true) {
        // Named after the 1-based page number and the current time, for example
        // page_2_<millis>.png under lime-pdf/.
        val file = File(UTSAndroid.getAppCachePath() + "lime-pdf/page_" + (index + 1) + "_" + System.currentTimeMillis() + (if (jpeg) ".jpg" else ".png"));
        try {
            file.parentFile?.mkdirs();
            file.writeBytes(bytes.toByteArray());
        } catch (e: Throwable) {
            throw PDFException(ERR_SAVE_FAILED);
        }
        path = file.absolutePath;
    }
    return RenderPageResult(path, bitmap.width, bitmap.height, index + 1, renderer.pageCount);
}

// 在后台线程执行：成功回调 success，失败回调 fail(PDFErrorImpl)，之后回调 complete
fun <T> runPDFTask(task: () -> T, success: ((result: T) -> Unit)?, fail: ((error: PDFError) -> Unit)?, complete: (() -> Unit)?) {
    // Returns right away; all callbacks run on the new thread.
    thread {
        var result: T? = null;
        try {
            result = task();
        } catch (e: Throwable) {
            // Exceptions other than PDFException, such as I/O errors during rendering, are
            // reported as ERR_OPEN_FAILED.
            fail?.invoke(PDFErrorImpl(if (e is PDFException) e.errCode else ERR_OPEN_FAILED));
        }
        // After a failure result stays null, so success is skipped. A task that returns null calls
        // neither success nor fail.
        if (result != null) {
            success?.invoke(result);
        }
        // complete always runs last, whether success, fail or neither was called.
        complete?.invoke();
    }
}

fun openPDF(options: OpenPDFOptions) {
    // 参数交给 LimePDFFActivity 读取，在 UI 线程启动阅读页面
    LimePDFFActivity.options = options;
    // The !! throws when there is no host activity, in which case no callback is made. The viewer
    // reads options in its onCreate, so a second openPDF before then replaces the first call's
    // options.
    UTSAndroid.getUniActivity()!!.runOnUiThread(PDFLauncher());
}

fun renderPage(options: RenderPageOptions) {
    runPDFTask({
        // use closes the renderer after rendering and also when rendering throws.
        openPDFDocument(options.url).use { renderPDFImage(it, options.page, options.dpi, options.format, options.quality, options.asBase64) }
    }, options.success, options.fail, options.complete);
}

fun renderPages(options: RenderPagesOptions) {
    runPDFTask({
        openPDFDocument(options.url).use { renderer ->
            val images = UTSArray<RenderPageResult>();
            // 未指定页码时渲染全部页面
            val pages: List<Number> = options.pages ?: (1..renderer.pageCount).toList();
            // Pages are rendered in list order, so duplicates render twice and an empty list gives
            // no images. The first out-of-range page fails the whole call, and files already
            // written for earlier pages stay in the cache.
            pages.forEach { images.add(renderPDFImage(renderer, it, options.dpi, options.format, options.quality, options.asBase64)) };
            RenderPagesResult(images, renderer.pageCount)
        }
    }, options.success, options.fail, options.complete);
}

// 文档页数，无法打开时返回 null
fun getPDFInfo(url: String): PDFInfoResult? {
    var info: PDFInfoResult? = null;
    // 下载与解析不在调用线程执行
    thread {
        try {
            // Any failure leaves info null; no error code is reported.
            info = openPDFDocument(url).use { PDFInfoResult(it.pageCount) };
        } catch (e: Throwable) {
        }
    }.join();
    // join has waited for the thread, so info is either set or definitely null.
    return info;
}

fun openPDFByJs(options: OpenPDFOptionsJSONObject) {
    // Every field is copied unchanged. The callbacks are wrapped so that a null JSON callback is
    // skipped.
    openPDF(OpenPDFOptions(
        url = options.url,
        page = options.page,
        swipeHorizontal = options.swipeHorizontal,
        password = options.password,
        scrollView = options.scrollView,
        backTop = options.backTop,
        zoomEnable = options.zoomEnable,
        scrollEnable = options.scrollEnable,
        spacing = options.spacing,
        renderType = options.renderType,
        scale = options.scale,
        success = fun(res: OpenPDFSuccess){
            options.success?.invoke(res);
        },
        fail = fun(res: OpenPDFFail){
            options.fail?.invoke(res);
        },
        complete = fun(){
            options.complete?.invoke();
        }
    ));
}
fun renderPageByJs(options: RenderPageOptionsJSONObject) {
    renderPage(RenderPageOptions(
        url = options.url,
        page = options.page,
        dpi = options.dpi,
        format = options.format,
        quality = options.quality,
        asBase64 = options.asBase64,
        success = fun(result: RenderPageResult){
            options.success?.invoke(result);
        },
        fail = fun(error: PDFError){
            options.fail?.invoke(error);
        },
        complete = fun(){
            options.complete?.invoke();
        }
    ));
}
fun renderPagesByJs(options: RenderPagesOptionsJSONObject) {
    renderPages(RenderPagesOptions(
        url = options.url,
        pages = options.pages,
        dpi = options.dpi,
        format = options.format,
        quality = options.quality,
        asBase64 = options.asBase64,
        success = fun(result: RenderPagesResult){
            options.success?.invoke(result);
        },
        fail = fun(error: PDFError){
            options.fail?.invoke(error);
        },
        complete = fun(){
            options.complete?.invoke();
        }
    ));
}
/**
 * Blocks like getPDFInfo until the file is fetched and opened.
 */
fun getPDFInfoByJs(url: String): PDFInfoResult? {
    return getPDFInfo(url);
}
