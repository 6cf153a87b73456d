/*
 * 宿主 App 的 Activity 替身：创建时把自己设为 UTSAndroid 的当前 Activity，
 * 并把系统的权限结果转交给经 UTSAndroid.onAppActivityRequestPermissionsResult 注册的监听。
 */
package io.dcloud.uts

import android.app.Activity
import android.os.Bundle

open class HostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UTSAndroid.uniActivity = this
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        UTSAndroid.dispatchRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
