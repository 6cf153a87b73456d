/*
 * Robolectric tests of getVideoThumbByJs that register frames with ShadowMediaMetadataRetriever
 * for placeholder video files in the host cache. getThumb records each callback's name and first
 * argument in calls, and the assertions read calls as soon as the call returns, so the callbacks
 * must already have run by then. One test checks the saved JPEG cover; the other checks that three
 * kinds of failure each give one fail and then one complete.
 */
package uts.sdk.modules.limeVideoThumb

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.dcloud.uts.HostActivity
import io.dcloud.uts.UTSCallback
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class VideoThumbTest {
    private lateinit var host: HostActivity
    // 回调记录：名称与参数
    private val calls = mutableListOf<Pair<String, Any?>>()

    @Before
    fun setUp() {
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    }

    private fun getThumb(path: String, time: Number) = getVideoThumbByJs(GetVideoThumbOptionsJSONObject().also {
        it.path = path
        it.time = time
        it.success = UTSCallback { args -> calls.add("success" to args[0]) }
        it.fail = UTSCallback { args -> calls.add("fail" to args[0]) }
        it.complete = UTSCallback { calls.add("complete" to null) }
    })

    @Test
    fun theFrameAtTheTimeIsSavedAsAJpegInTheCache() {
        val video = File(host.cacheDir, "movie.mp4").apply { writeBytes(ByteArray(16)) }
        // Frames are keyed in microseconds, so 1500 * 1000 is the 1500 ms passed to getThumb.
        ShadowMediaMetadataRetriever.addFrame(video.path, 1500 * 1000L, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))
        getThumb(video.path, 1500)
        assertEquals(listOf("success", "complete"), calls.map { it.first })
        val savePath = calls[0].second as String
        // The cover is written straight into the cache directory, with a video_cover_ prefix and a
        // .jpg extension.
        assertTrue(savePath.startsWith(host.cacheDir.absolutePath + "/video_cover_") && savePath.endsWith(".jpg"))
        val image = BitmapFactory.decodeFile(savePath)
        assertEquals(64 to 48, image.width to image.height)
        // JPEG 文件以 FF D8 开头
        assertEquals(listOf(0xFF, 0xD8), File(savePath).readBytes().take(2).map { it.toInt() and 0xFF })
    }

    @Test
    fun aMissingFileOrFrameFailsOnceThenCompletes() {
        // A plain path that does not exist.
        getThumb(host.cacheDir.path + "/none.mp4", 0)
        // An asset path with no matching asset.
        getThumb("/android_asset/none.mp4", 0)
        // 文件存在但取不到帧
        getThumb(File(host.cacheDir, "empty.mp4").apply { writeBytes(ByteArray(16)) }.path, 0)
        // Each failure gives the same fixed message and then complete with null, and nothing else.
        assertEquals(List(3) { listOf("fail" to "获取视频封面失败", "complete" to null) }.flatten(), calls)
    }
}
