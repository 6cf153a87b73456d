/*
 * 宿主示例：在 Robolectric 中扮演 uni-app 宿主 App，创建宿主 Activity，
 * 像 JS 一样经 …ByJs 函数调用每个插件，并打印每个回调收到的内容。
 * 运行：mvn -q test -Dtest=HostExample（默认的测试运行不包含它）
 */
package example

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import io.dcloud.uts.HostActivity
import io.dcloud.uts.UTSCallback
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import uts.sdk.modules.limePdf.LimePDFFActivity
import uts.sdk.modules.limePdf.OpenPDFOptionsJSONObject
import uts.sdk.modules.limePdf.OpenPDFSuccess
import uts.sdk.modules.limePdf.RenderPageOptionsJSONObject
import uts.sdk.modules.limePdf.RenderPageResult
import uts.sdk.modules.limePdf.openPDFByJs
import uts.sdk.modules.limePdf.renderPageByJs
import uts.sdk.modules.limeScan.ScanCodeSuccessCallbackResultImpl
import uts.sdk.modules.limeVideoThumb.GetVideoThumbOptionsJSONObject
import uts.sdk.modules.limeVideoThumb.getVideoThumbByJs
import uts.sdk.modules.wxyBluetooth.initBleByJs
import uts.sdk.modules.wxyBluetooth.releaseBleByJs
import uts.sdk.modules.wxyBluetooth.requestScanPermissionByJs
import uts.sdk.modules.wxyBluetooth.startScanByJs

/**
 * Runs under Robolectric, so the Android framework classes work on the JVM. run() prints callback
 * output and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * setup() takes the host activity through create, start and resume, so the plugins find a
     * running activity from the first call.
     */
    private val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    /**
     * Makes a callback that prints its name and then every argument, joined by ", " and each
     * formatted by describe.
     */
    private fun print(name: String) = UTSCallback { args -> println("$name: " + args.joinToString(", ") { describe(it) }) }

    /**
     * The two PDF result types are printed field by field. Any other value, null included, goes
     * through toString.
     */
    private fun describe(value: Any?): String = when (value) {
        is OpenPDFSuccess -> "{page: ${value.page}, pageCount: ${value.pageCount}}"
        is RenderPageResult -> "{path: ${value.path}, width: ${value.width}, height: ${value.height}, page: ${value.page}, pageCount: ${value.pageCount}}"
        else -> value.toString()
    }

    // 在主线程上等待后台任务的回调
    private fun waitFor(done: () -> Boolean) {
        // Polls for at most 20 seconds and returns quietly on timeout. Each round runs the tasks
        // waiting on the paused main looper, so callbacks posted with runOnUiThread execute, then
        // sleeps 5 ms so background threads can progress.
        val end = System.currentTimeMillis() + 20000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun run() {
        println("== limeVideoThumb")
        // Sixteen zero bytes are enough, because the file only has to exist; the frame itself
        // comes from the shadow retriever.
        val video = File(host.cacheDir, "movie.mp4").apply { writeBytes(ByteArray(16)) }
        // addFrame keys frames in microseconds, so 1000 * 1000 is the same instant as the 1000 ms
        // passed as time below.
        ShadowMediaMetadataRetriever.addFrame(video.path, 1000 * 1000L, Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888))
        getVideoThumbByJs(GetVideoThumbOptionsJSONObject().also {
            it.path = video.path
            it.time = 1000
            it.success = print("success")
            it.fail = print("fail")
            it.complete = print("complete")
        })

        println("== wxyBluetooth")
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // The shadow adapter is switched on so that initialisation sees Bluetooth as available.
        shadowOf(adapter).setEnabled(true)
        initBleByJs(print("onBleStateChange"))
        // This opens the permission dialog as an activity started for result, which is answered
        // below.
        requestScanPermissionByJs(true, print("requestScanPermission"))
        // 用户在系统弹窗中允许：宿主 Activity 收到结果
        val permissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // Grants the permissions in the shadow application and then hands back the dialog result
        // the way the system does. The names are paired with the grant codes, where 0 is
        // PackageManager.PERMISSION_GRANTED.
        shadowOf(host.application).grantPermissions(*permissions)
        val dialog = shadowOf(host).nextStartedActivityForResult.intent
        shadowOf(host).receiveResult(dialog, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(0, 0)))
        // Runs the permission result handling that was posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        println("startScan: " + startScanByJs(print("onDeviceFound")))
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("耳机")
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE)
        // An ACTION_FOUND broadcast stands for a discovered device. The idle() call that follows
        // delivers it to the registered receiver, which reports to onDeviceFound.
        host.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        shadowOf(Looper.getMainLooper()).idle()
        // Unregisters the receiver, so later broadcasts no longer reach the plugin.
        releaseBleByJs()

        println("== limeScan")
        // Only the result and the type are passed; the other fields keep the defaults that
        // ScanResultTest checks.
        val scan = ScanCodeSuccessCallbackResultImpl("https://example.com", "QR_CODE")
        println("result: ${scan.result}, scanType: ${scan.scanType}, errMsg: ${scan.errMsg}")

        println("== limePdf")
        val pdf = File(host.cacheDir, "example.pdf")
        // Writes a two-page PDF, A5 then A6, with each page filled by one colour except for a
        // 20-point margin.
        PDDocument().use { doc ->
            listOf(PDRectangle.A5, PDRectangle.A6).forEach { size ->
                val page = PDPage(size)
                doc.addPage(page)
                PDPageContentStream(doc, page).use {
                    // Color.rgb gives an Android ARGB int. java.awt.Color(int) reads only its low
                    // 24 RGB bits.
                    it.setNonStrokingColor(java.awt.Color(Color.rgb(30, 90, 200)))
                    it.addRect(20f, 20f, size.width - 40, size.height - 40)
                    it.fill()
                }
            }
            doc.save(pdf)
        }
        // Set by each complete callback and reset before the next call, so every waitFor waits for
        // its own call.
        var done = false
        openPDFByJs(OpenPDFOptionsJSONObject().also {
            it.url = pdf.path
            // Page 2 makes the viewer start at the A6 page.
            it.page = 2
            it.success = print("openPDF success")
            it.fail = print("openPDF fail")
            it.complete = UTSCallback { println("openPDF complete"); done = true }
        })
        // openPDFByJs only asks the host to start the viewer, and Robolectric records that intent
        // without creating the activity. Building LimePDFFActivity from the recorded intent runs
        // its onCreate, which reads the stored options and starts rendering.
        Robolectric.buildActivity(LimePDFFActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        // The viewer reports through runOnUiThread, so its callbacks arrive only while waitFor
        // idles the main looper.
        waitFor { done }
        done = false
        // renderPage calls back from its own thread, yet waiting is still needed before the method
        // returns.
        renderPageByJs(RenderPageOptionsJSONObject().also {
            it.url = pdf.path
            it.page = 1
            it.success = print("renderPage success")
            it.fail = print("renderPage fail")
            it.complete = UTSCallback { println("renderPage complete"); done = true }
        })
        waitFor { done }
    }
}
