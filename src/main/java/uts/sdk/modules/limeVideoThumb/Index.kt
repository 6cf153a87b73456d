/*
 * Extracts a frame from a video, saves it as a JPEG cover in the app cache and reports the saved
 * path through callbacks. getVideoThumb first resolves the input path. Paths under the asset
 * prefix are copied into the cache with copyFile. MediaMetadataRetriever then reads the nearest
 * sync frame, and saveBitmapToLocalPath writes it to disk. Each failure calls fail with the same
 * message, and complete runs once afterwards from the finally block. getVideoThumbByJs wraps the
 * JS-side callbacks into native options and forwards them.
 */
package uts.sdk.modules.limeVideoThumb

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.TextUtils
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.replace
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Prefix that marks a path inside the APK assets; copyFile removes it to get the asset name.
 */
val ASSETS_PATH = "/android_asset/";
fun getVideoThumb(options: GetVideoThumbOptions) {
    try {
        // 起始点
        val time = options.time ?: 0;
        var path: String = options.path;
        // 不是已存在的绝对路径时，获取文件真实路径
        if (!File(path).exists()) {
            path = UTSAndroid.convert2AbsFullPath(path);
        }
        // 文件在资源目录android_asset中，先复制到应用缓存目录
        if (path.startsWith(ASSETS_PATH)) {
            // The millisecond timestamp keeps successive copies apart; the copy has no file
            // extension.
            val tempPath = UTSAndroid.getAppCachePath() + "lime-video-thumb/_" + System.currentTimeMillis();
            if (copyFile(path, tempPath)) {
                path = tempPath;
            } else {
                options.fail?.invoke("获取视频封面失败");
                return;
            }
        }
        // 路径不存在、且文件不是沙箱视频
        if (!File(path).exists() && !options.path.startsWith("content://")) {
            options.fail?.invoke("获取视频封面失败");
            return;
        }
        val media = MediaMetadataRetriever()
        // 沙箱视频地址，先转换资源地址
        if (options.path.startsWith("content://")) {
            // The !! throws when there is no activity; that throw lands in the catch below, which
            // calls fail.
            media.setDataSource(UTSAndroid.getUniActivity()!!, Uri.parse(path))
        } else {
            // 路径存在、执行视频资源地址
            media.setDataSource(path)
        }
        // time：为毫秒，转换为微秒；OPTION_CLOSEST_SYNC：在给定的时间，检索最近的一个同步帧
        val bitmap = media.getFrameAtTime(time.toLong() * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        // The retriever is freed once the frame has been read, whether or not a frame was found.
        media.release();
        if (null == bitmap) {
            options.fail?.invoke("获取视频封面失败");
            return;
        }
        // Each call gets a new timestamped name, so covers from earlier calls are not overwritten.
        val savePath = UTSAndroid.getAppCachePath() + "video_cover_" + System.currentTimeMillis() + ".jpg";
        // 保存图片到缓存目录
        if (saveBitmapToLocalPath(bitmap, savePath)) {
            options.success?.invoke(savePath);
        } else {
            options.fail?.invoke("获取视频封面失败");
        }
    }
    catch (e: Throwable) {

        options.fail?.invoke("获取视频封面失败");
    }
    finally {
        // 每次调用结束（成功或失败之后）回调一次 complete
        options.complete?.invoke(null);
    }
}
/**
 * 保存图片
 * @param src 源图片
 * @param filePath 保存到本地路径
 */
@Throws(IOException::class)
fun saveBitmapToLocalPath(src : Bitmap?, filePath : String?) : Boolean {
    // A null or empty path returns false before any file work.
    if (filePath == null) {
        return false;
    }
    if (TextUtils.isEmpty(filePath)) {
        return false;
    }
    val file = File(filePath);
    // 不存在父路径的话，先创建路径
    if (file.parentFile == null || !file.parentFile!!.exists()) {
        file.parentFile?.mkdirs();
    }
    // 没有文件，先创建文件
    if (!file.exists()) {
        file.createNewFile();
    }
    // The empty target file already exists at this point, even when src is null and false is
    // returned.
    if (src == null) {
        return false;
    }
    var fos : OutputStream? = null;
    try {
        fos = FileOutputStream(file);
        // Quality 100 is the highest JPEG setting; true is returned whenever compress does not
        // throw.
        src.compress(Bitmap.CompressFormat.JPEG, 100, fos);
    }
    catch (e: Throwable) {
        fos?.close();
        return false;
    }
    fos?.close();
    return true;
}
/**
 * 拷贝单个文件到指定路径
 * @param fromFilePath 资源路径
 * @param toFilePath 待保存路径
 */
@Throws(IOException::class)
fun copyFile(fromFilePath : String, toFilePath : String) : Boolean {
    var fileinput : InputStream? = null;
    // 操作系统资源管理
    try {
        // There are three sources. Assets are opened by name once the prefix is removed, and
        // content URIs go through the content resolver. Plain files must pass the exists, isFile
        // and canRead checks.
        if (fromFilePath.startsWith(ASSETS_PATH)) {
            // For example, "/android_asset/video/a.mp4" opens as the asset "video/a.mp4".
            fileinput = UTSAndroid.getUniActivity()!!.getAssets().open(fromFilePath.replace(ASSETS_PATH, ""));
        } else if (fromFilePath.startsWith("content://")) {
            fileinput = UTSAndroid.getUniActivity()!!.getContentResolver().openInputStream(Uri.parse(fromFilePath));
        } else {
            var file = File(fromFilePath);
            if (!file.exists()) {
                return false;
            }
            if (!file.isFile) {
                return false;
            }
            if (!file.canRead()) {
                return false;
            }
            fileinput = FileInputStream(file);
        }
        // openInputStream can return null, which ends the copy with false.
        if (fileinput == null) {
            return false;
        }
    }
    catch (e: Throwable) {
        return false;
    }
    // An error while opening returns false before the target file is touched.
    var file = File(toFilePath);
    // 不存在父路径的话，先创建路径
    if (file.parentFile == null || !file.parentFile!!.exists()) {
        file.parentFile!!.mkdirs();
    }
    // 没有文件，先创建文件
    if (!file.exists()) {
        file.createNewFile();
    }
    var fileoutput : OutputStream? = null;
    try {
        fileoutput = FileOutputStream(file);
        var byteRead = 0;
        val byteData = ByteArray(1024);
        byteRead = fileinput.read(byteData);
        // read returns -1 at end of stream, which ends the loop; a 2500-byte source is read as
        // 1024, 1024 and 452 bytes.
        while(byteRead > 0){
            fileoutput.write(byteData, 0, byteRead)
            // 每次读一个1K=1024B;
            byteRead = fileinput.read(byteData);
        }
        fileinput.close();
        fileoutput.close();
        return true;
    }
    catch (e: Throwable) {
        fileinput.close();
        fileoutput?.close();
    }
    return false;
}
fun getVideoThumbByJs(options: GetVideoThumbOptionsJSONObject) {
    // Each lambda passes its argument to the matching JS callback unchanged; a callback the caller
    // did not set is skipped.
    getVideoThumb(GetVideoThumbOptions(
        path = options.path,
        time = options.time,
        success = fun(path: String){
            options.success?.invoke(path);
        },
        fail = fun(error: Any?){
            options.fail?.invoke(error);
        },
        complete = fun(res: Any?){
            options.complete?.invoke(res);
        }
    ));
}
