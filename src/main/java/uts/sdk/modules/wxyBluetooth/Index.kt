/*
 * Exposes Bluetooth and location functions as top-level calls that forward to BluetoothBridge,
 * plus ByJs variants for the JS layer. The ByJs variants wrap each UTSCallback in a Kotlin lambda
 * and cache it in the callback's fnJS field, so repeated calls with the same callback reuse one
 * lambda. initBle does nothing when there is no current uni activity, and BluetoothBridge.init is
 * then not called. Permission results reach the bridge through onRequestPermissionsResult.
 */
package uts.sdk.modules.wxyBluetooth

import android.app.Activity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback

// 顶层函数，转发到 BluetoothBridge
fun hasBluetoothHardware() : Boolean { return BluetoothBridge.hasBluetoothHardware(); }
fun hasGpsHardware() : Boolean { return BluetoothBridge.hasGpsHardware(); }
fun hasLocationHardware() : Boolean { return BluetoothBridge.hasLocationHardware(); }
fun isLocationEnabled() : Boolean { return BluetoothBridge.isLocationEnabled(); }
fun isBluetoothEnabled() : Boolean { return BluetoothBridge.isBluetoothEnabled(); }
fun isBluetoothDiscovering() : Boolean { return BluetoothBridge.isBluetoothDiscovering(); }
fun goToBleSetting() { BluetoothBridge.goToBleSetting(); }
fun goToLocationSetting() { BluetoothBridge.goToLocationSetting(); }

/**
 * A null cb is passed to the bridge as null.
 */
fun enableBluetooth(cb: ((code: Number) -> Unit)?) {
    BluetoothBridge.enableBluetooth(cb);
}
fun requestRunPermission(cb: (allOk: Boolean, denied: UTSArray<String>) -> Unit) {
    BluetoothBridge.requestRunPermission(cb);
}
fun requestScanPermission(classic: Boolean, cb: (allOk: Boolean, denied: UTSArray<String>) -> Unit) {
    BluetoothBridge.requestScanPermission(classic, cb);
}
fun onRequestPermissionsResult(perms: UTSArray<String>, grantResults: UTSArray<Number>) {
    BluetoothBridge.onPermissionResult(perms, grantResults);
}
// 蓝牙初始化
fun initBle(onState: ((jsonStr: String) -> Unit)?) {
    val act: Activity? = UTSAndroid.getUniActivity();
    if (act != null) {
        // The state listener is replaced only when onState is non-null; a null keeps any listener
        // set before. The listener is assigned before init runs.
        if (onState != null) BluetoothBridge.onBleStateChange = onState;
        BluetoothBridge.init(act);
    }
}
// 开始扫描
fun startScan(onFound: (jsonStr: String) -> Unit) : Boolean {
    // Returns the bridge's result unchanged.
    return BluetoothBridge.startScan(onFound);
}
// 停止扫描
fun stopScan() {
    BluetoothBridge.stopScan();
}
// 释放
fun releaseBle() {
    BluetoothBridge.release();
}
fun hasBluetoothHardwareByJs(): Boolean {
    return hasBluetoothHardware();
}
fun hasGpsHardwareByJs(): Boolean {
    return hasGpsHardware();
}
fun hasLocationHardwareByJs(): Boolean {
    return hasLocationHardware();
}
fun isLocationEnabledByJs(): Boolean {
    return isLocationEnabled();
}
fun isBluetoothEnabledByJs(): Boolean {
    return isBluetoothEnabled();
}
fun isBluetoothDiscoveringByJs(): Boolean {
    return isBluetoothDiscovering();
}
fun goToBleSettingByJs() {
    goToBleSetting();
}
fun goToLocationSettingByJs() {
    goToLocationSetting();
}
// JS 回调包装后缓存在 fnJS 中，重复调用时复用
fun enableBluetoothByJs(cb: UTSCallback?) {
    // A null callback stays null. Otherwise the cached lambda is cast back to a one-argument
    // function type, so the same UTSCallback should not also be cached by the two-argument
    // permission wrappers.
    enableBluetooth(if (cb == null) null else {
        if (cb.fnJS == null) {
            // The trailing Unit gives the lambda the (Number) -> Unit type, whatever cb.invoke
            // returns.
            cb.fnJS = { code: Number -> cb.invoke(code); Unit };
        }
        cb.fnJS as (code: Number) -> Unit
    });
}
fun requestRunPermissionByJs(cb: UTSCallback) {
    if (cb.fnJS == null) {
        // Permission results carry the allOk flag and the names of the denied permissions, passed
        // on to JS in that order.
        cb.fnJS = { allOk: Boolean, denied: UTSArray<String> -> cb.invoke(allOk, denied); Unit };
    }
    requestRunPermission(cb.fnJS as (allOk: Boolean, denied: UTSArray<String>) -> Unit);
}
fun requestScanPermissionByJs(classic: Boolean, cb: UTSCallback) {
    if (cb.fnJS == null) {
        cb.fnJS = { allOk: Boolean, denied: UTSArray<String> -> cb.invoke(allOk, denied); Unit };
    }
    // classic is passed through unchanged to the bridge.
    requestScanPermission(classic, cb.fnJS as (allOk: Boolean, denied: UTSArray<String>) -> Unit);
}
fun onRequestPermissionsResultByJs(perms: UTSArray<String>, grantResults: UTSArray<Number>) {
    onRequestPermissionsResult(perms, grantResults);
}
fun initBleByJs(onState: UTSCallback?) {
    initBle(if (onState == null) null else {
        if (onState.fnJS == null) {
            onState.fnJS = { jsonStr: String -> onState.invoke(jsonStr); Unit };
        }
        onState.fnJS as (jsonStr: String) -> Unit
    });
}
fun startScanByJs(onFound: UTSCallback): Boolean {
    if (onFound.fnJS == null) {
        // Same caching as above: the first call stores the wrapper, and later calls with this
        // callback reuse it.
        onFound.fnJS = { jsonStr: String -> onFound.invoke(jsonStr); Unit };
    }
    return startScan(onFound.fnJS as (jsonStr: String) -> Unit);
}
fun stopScanByJs() {
    stopScan();
}
fun releaseBleByJs() {
    releaseBle();
}
