/*
 * uni-app 运行时 UTSAndroid 的替身：真正的实现由宿主 App 提供。
 * 只有插件用到的成员，外加宿主（HostActivity）设置当前 Activity、转交权限结果所需的部分。
 */
package io.dcloud.uts

import android.app.Activity

object UTSAndroid {
    // 宿主当前的 Activity
    var uniActivity: Activity? = null

    private val permissionsResultListeners =
        mutableListOf<(requestCode: Int, permissions: UTSArray<String>, grantResults: UTSArray<Number>) -> Unit>()

    @JvmName("currentUniActivity")
    fun getUniActivity(): Activity? = uniActivity

    // 应用路径映射为绝对路径：绝对路径与带协议的地址原样返回，static/… 与 /static/… 在 /android_asset/ 下
    fun convert2AbsFullPath(path: String): String {
        if (path.contains("://") || (path.startsWith("/") && !path.startsWith("/static/"))) {
            return path
        }
        return "/android_asset/" + path.removePrefix("/")
    }

    // 应用缓存目录，以 / 结尾
    fun getAppCachePath(): String = uniActivity!!.cacheDir.absolutePath + "/"

    fun onAppActivityRequestPermissionsResult(
        listener: (requestCode: Int, permissions: UTSArray<String>, grantResults: UTSArray<Number>) -> Unit
    ) {
        permissionsResultListeners.add(listener)
    }

    // 宿主 Activity 收到权限结果时调用：交给每个已注册的监听
    fun dispatchRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val perms = UTSArray<String>()
        permissions.forEach { perms.add(it) }
        val grants = UTSArray<Number>()
        grantResults.forEach { grants.add(it) }
        permissionsResultListeners.toList().forEach { it(requestCode, perms, grants) }
    }
}
