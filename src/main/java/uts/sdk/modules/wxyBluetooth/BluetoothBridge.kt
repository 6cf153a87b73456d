/*
 * Wraps classic Bluetooth for a UTS module. init stores a weak activity reference, the application
 * context and the adapter, then registers one permission-result listener and one broadcast
 * receiver. Permission requests enter a FIFO queue, and dispatchNextPermissionTask keeps at most
 * one system dialog open at a time. Each dispatched task ends through finishCurrentPermissionTask
 * on a result, a missing activity or a timeout, unless release drops it first. startScan and
 * stopScan drive adapter discovery, while the receiver turns system broadcasts into JSON strings
 * posted on the main thread to onBleStateChange and onDeviceFound. All state sits in this
 * singleton, so init comes first and release clears it.
 */
package uts.sdk.modules.wxyBluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.Settings
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray

import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Queue

import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton: every caller shares one adapter, one receiver, one permission queue and one pair of
 * output callbacks, so a second caller's startScan replaces the first caller's device callback.
 */
object BluetoothBridge {

    /**
     * Log tag used by every Log call in this object.
     */
    const val TAG = "BLUETOOTH_CLASSIC_SCAN"
    //  判断权限申请ID，复用：写死一个唯一编号，所有权限申请都用它
    const val PERM_REQ_CODE = 1001
    /**
     * Request code passed to startActivityForResult when enableBluetooth launches the system
     * enable dialog.
     */
    const val BT_ENABLE_REQ_CODE = 999
    // 全局超时配置：60秒
    const val PERMISSION_TIMEOUT_MS = 60 * 1000L
    // 记录用户拒绝过哪些权限的 SharedPreferences 文件名
    private const val DENIED_PREFS = "wxyBluetooth_denied_permissions"

    // 项目公共变量：蓝牙适配器、是否注册广播、上下文Activity
    var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Created by registerScanBroadcast; release unregisters it only while receiverRegistered is
     * true, then drops it.
     */
    var scanReceiver: BroadcastReceiver? = null
    /**
     * Guards init so the receiver is registered once; release resets it, so an init after release
     * registers a fresh receiver.
     */
    private var receiverRegistered = false
    /**
     * Weak so this singleton does not keep a destroyed activity alive; every user calls get() and
     * treats null as having no activity.
     */
    var appActivityRef: WeakReference<Activity>? = null
    /**
     * Application context, held strongly; used for settings intents, system services,
     * SharedPreferences and registering the receiver.
     */
    var appContext: Context? = null
    /**
     * Receives two JSON shapes, always posted on the main thread: adapter status {available,
     * discovering} from sendBluetoothStatus and link events {deviceId, connected} from
     * sendDeviceConnectState.
     */
    var onBleStateChange: ((String) -> Unit)? = null
    /**
     * Set by startScan and cleared by stopScan and release; receives a JSON array string with one
     * device object per ACTION_FOUND broadcast.
     */
    var onDeviceFound: ((String) -> Unit)? = null
    /**
     * Last status JSON pushed, so sendBluetoothStatus can drop a repeat; null after release, so
     * the first status after a new init is always sent.
     */
    private var lastStateJson: String? = null

    // ===================== 核心排队队列 + 全局标记 + 超时相关 =====================
    //  权限请求任务队列
    private val permissionTaskQueue: Queue<PermissionTask> = LinkedList()
    //  是否有任务正在申请系统权限弹窗（最关键锁）
    private var isPermissionRequesting = false
    //  当前正在处理的权限任务
    private var currentTask: PermissionTask? = null
    //  全局权限弹窗监听是否已经注册（永远只注册一次！）
    private var globalPermissionListenerRegistered = false
    // 超时处理器：主线程Handler
    private val permissionTimeoutHandler = Handler(Looper.getMainLooper())
    // 当前任务对应的超时回调（用于取消用户已操作的超时）
    private var currentPermissionTimeoutRunnable: Runnable? = null
    // 主线程Handler：UI回调统一回到主线程，防止崩溃
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Returns false if any step throws, for example when no BluetoothManager is returned and the
     * cast fails; steps done before the failure stay in place. Calling it again with a new
     * activity replaces the activity reference, context and adapter, but the two flags keep it
     * from adding a second listener or receiver.
     */
    fun init(activity: Activity): Boolean {
        return try {
            this.appActivityRef = WeakReference(activity)
            this.appContext = activity.applicationContext
            val bluetoothManager = appContext?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            // getAdapter() can return null on a device without Bluetooth; every later use of
            // bluetoothAdapter checks for null.
            this.bluetoothAdapter = bluetoothManager.getAdapter()

            // 全局注册【权限结果监听】—— 全局只执行1次！
            if (!globalPermissionListenerRegistered) {
                // This listener is registered once for the process. The host hands it the results of
                // every permission request; only those made with PERM_REQ_CODE go to currentTask.
                UTSAndroid.onAppActivityRequestPermissionsResult { requestCode, perms, grantResults ->
                    if (requestCode != PERM_REQ_CODE) return@onAppActivityRequestPermissionsResult
                    // Copies the host arrays into plain Kotlin arrays so this listener and
                    // onPermissionResult feed the same inner handler and share one currentTask.
                    val permArr = Array(perms.size) { perms[it] }
                    val grantArr = IntArray(grantResults.size) { grantResults[it].toInt() }
                    handlePermissionResultInner(permArr, grantArr)
                }
                // Never reset, not even by release, so an init after release does not register the
                // listener a second time.
                globalPermissionListenerRegistered = true
            }

            if (!receiverRegistered) {
                registerScanBroadcast(activity)
                receiverRegistered = true
            }
            return true
        } catch (e: Exception) {
            Log.e(TAG, "init error", e)
            false
        }
    }

    /** 一、原生硬件能力判断 **/
    // 硬件：是否支持蓝牙
    fun hasBluetoothHardware() : Boolean{
        // False when appContext is null, that is before init or after release; the other hardware
        // checks behave the same way.
        return appContext?.packageManager?.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) == true
    }
    // 硬件：是否存在GPS
    fun hasGpsHardware() : Boolean{
        return appContext?.packageManager?.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) == true
    }
    // 硬件：硬件是否支持定位
    fun hasLocationHardware() : Boolean{
        val pm = appContext?.packageManager ?: return false
        // Either GPS or network location counts, so a device without GPS can still report location
        // hardware.
        return pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) || pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)
    }

    /** 设备状态 **/
    // 系统：蓝牙系统开关状态
    fun isBluetoothEnabled() : Boolean{
        // A null adapter (no hardware, or before init) reads as disabled; the same holds for
        // isBluetoothDiscovering.
        return bluetoothAdapter?.isEnabled == true
    }
    // 设备：是否正在扫描
    fun isBluetoothDiscovering(): Boolean {
        return bluetoothAdapter?.isDiscovering == true
    }
    // 系统：定位服务开关
    fun isLocationEnabled(): Boolean {
        val context = appContext ?: return false
        return try {
            // Reads the secure LOCATION_MODE setting with LOCATION_MODE_OFF as the default when it
            // is absent, so any mode other than off counts as enabled.
            val locationMode = Settings.Secure.getInt(
                context.contentResolver,
                Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF
            )
            locationMode != Settings.Secure.LOCATION_MODE_OFF
        } catch (e: Exception) {
            Log.e(TAG, "read location mode error", e)
            // A read failure is reported as location off.
            false
        }
    }

    /** 二、系统设置跳转 **/
    // 跳转系统：蓝牙设置页面
    fun goToBleSetting() {
        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
        // NEW_TASK is needed because the intent is started from the application context rather
        // than an activity; the same holds for the other settings jumps.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // Does nothing when appContext is null, and a missing settings screen only logs.
            appContext?.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "jump bluetooth setting error", e)
        }
    }
    // 跳转系统：定位服务设置页
    fun goToLocationSetting() {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            appContext?.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "jump location setting error", e)
        }
    }
    // 跳转系统：当前App权限设置页
    fun goToAppPermissionSetting() {
        val context = appContext ?: return
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // Opens this app's own details page through a package URI built from its package name.
        val uri = Uri.fromParts("package", context.packageName, null)
        intent.setData(uri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "jump app permission setting error", e)
        }
    }

    /** 三、蓝牙开关启用（系统弹框） **/
    fun enableBluetooth(callback: ((Int) -> Unit)? = null) {
        // Callback codes: -1 means no activity, 0 means Android 12+ without the scan or connect
        // permission, 1 means the enable dialog was launched.
        val activity = appActivityRef?.get() ?: run {
            callback?.invoke(-1)
            return
        }
        //  蓝牙开关启用真正去校验的权限：安卓12+ 需要 BLUETOOTH_CONNECT / BLUETOOTH_SCAN
        val (hasBluetoothConnectOrScan, _) = checkPermission(PermissionScene.RUN)
        // On older versions the RUN scene never adds anything to the missing list, so only Android
        // 12+ can stop here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!hasBluetoothConnectOrScan) {
                callback?.invoke(0)
                return
            }
        }
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        activity.startActivityForResult(intent, BT_ENABLE_REQ_CODE)
        // Reports 1 as soon as the dialog is launched. Whether the user actually turned Bluetooth
        // on shows up later through the ACTION_STATE_CHANGED broadcast, not through this callback.
        callback?.invoke(1)
    }

    /** 四、全局权限方法 **/
    //  一次性完成：检测权限 + 构造缺失权限列表  这是生成权限列表的主要方法 后边都是 用这个生成一次
    private fun checkPermission(scene: PermissionScene): Pair<Boolean, List<String>> {
        // Without a live activity the answer is (false, empty list); dispatchNextPermissionTask
        // then reaches its own activity check and fails the task.
        val activity = appActivityRef?.get() ?: return false to emptyList()

        // Returns (granted, missing), where granted is true exactly when the missing list is
        // empty.
        val missPermissions = mutableListOf<String>()

        // 安卓6以下：无运行时权限，直接允许
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below Android 6 permissions are granted at install time, so every scene passes.
            return true to emptyList()
        }

        // 安卓12+ 新权限：蓝牙扫描+连接 (最高优先级)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12+ every scene asks for BLUETOOTH_SCAN and BLUETOOTH_CONNECT, so RUN and
            // both scan scenes check the same set. Example: scan granted and connect not gives
            // (false, [BLUETOOTH_CONNECT]).
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                missPermissions.add(Manifest.permission.BLUETOOTH_SCAN)
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                missPermissions.add(Manifest.permission.BLUETOOTH_CONNECT)
            }
        }
        // 安卓6~11 定位
        else {
            // 普通权限：场景1 不需要任何 普通权限，不用校验！
            // 危险权限：只有 场景2/3 需要校验定位
            when (scene) {
                // RUN on Android 6 to 11 needs no runtime permission, so it is always granted
                // there.
                PermissionScene.RUN -> {}
                PermissionScene.SCAN_CLASSIC, PermissionScene.SCAN_BLE -> {
                    val hasFine = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    val hasCoarse = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    // Either fine or coarse location is enough, and only fine is requested when
                    // both are missing. Example: coarse granted and fine denied gives (true, []).
                    if (!hasFine && !hasCoarse) {
                        missPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
                    }
                }
            }
        }
        return missPermissions.isEmpty() to missPermissions
    }

    /** 判断是否真的永久拒绝（再次点击都没弹窗）
     * 逻辑：调 shouldShow… 为 false，且用户拒绝过该权限，就是永久拒绝
     */
    fun hasPermissionPermanentDenied(scene: PermissionScene): Boolean {
        // False when there is no activity or nothing is missing, so a fully granted scene is never
        // reported as permanently denied.
        val activity = appActivityRef?.get() ?: return false
        val (_, missList) = checkPermission(scene)
        if (missList.isEmpty()) return false
        val deniedPrefs = activity.getSharedPreferences(DENIED_PREFS, Context.MODE_PRIVATE)

        // A permission counts only if handlePermissionResultInner recorded it as denied before.
        // That record separates a never-asked permission from one whose dialog the system will no
        // longer show, since both give a false rationale. Records are never cleared, but only
        // permissions still missing are checked, so a later grant makes its record irrelevant.
        missList.forEach { perm ->
            // 这行判断：再次申请会不会弹窗
            // true = 还能弹窗
            // false + 已拒绝 = 永久拒绝（从未申请过的权限也是 false，不算）
            if (deniedPrefs.getBoolean(perm, false) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                // The first matching permission decides; the rest are not checked.
                return true
            }
        }
        return false
    }

    /** 五、对外对暴露入口 **/
    // 场景1：通用基础权限申请
    fun requestRunPermission(callback: (Boolean, UTSArray<String> ) -> Unit) {
        // Queued rather than run at once: the callback fires on the main thread after all earlier
        // tasks have finished.
        enqueuePermissionTask(PermissionScene.RUN, callback)
    }

    // 场景2：扫描权限申请，根据 classic 判断是经典蓝牙还是 BLE
    fun requestScanPermission(
        classic: Boolean,
        callback: (allGranted: Boolean, missingPermissions: UTSArray<String>) -> Unit
    ) {
        // On Android 12+ both scenes ask for the same permissions, and on Android 6 to 11
        // checkPermission also handles the two scan scenes identically.
        val scene = if (classic) PermissionScene.SCAN_CLASSIC else PermissionScene.SCAN_BLE
        enqueuePermissionTask(scene, callback)
    }


    /** 队列核心 入队 -> 出队 -> 请求系统权限 -> 等待结果 -> 弹窗监听结果后 按顺序执行**/
    // 权限任务数据类
    private data class PermissionTask(
        val scene: PermissionScene,
        val callback: (allGranted: Boolean, missingPermissions: UTSArray<String>) -> Unit
    )

    // 请求逻辑收口：任务入队
    private fun enqueuePermissionTask(
        scene: PermissionScene,
        callback: (Boolean, UTSArray<String>) -> Unit
    ) {
        val task = PermissionTask(scene, callback)
        /**
         * Tasks run in arrival order, and duplicates are not merged, so two identical requests
         * each get their own callback.
         */
        permissionTaskQueue.offer(task)
        //  入队 触发队列调度
        dispatchNextPermissionTask()
    }

    // 3. 队列调度器：锁定单次弹窗，带60秒超时兜底
    private fun dispatchNextPermissionTask() {
        // 核心锁：有任务在申请权限，直接拦截
        if (isPermissionRequesting) return

        // 获取下一个待处理任务
        val task = permissionTaskQueue.poll() ?: return
        // currentTask and the lock are set before any branch, so every path below must end in
        // finishCurrentPermissionTask or later tasks are never dispatched.
        currentTask = task
        isPermissionRequesting = true

        // 1. 校验权限
        val (isGranted, missingPermissions) =  checkPermission(task.scene)
        // Each callback gets its own fresh UTSArray; the granted case passes an empty missing
        // list.
        val emptyList = UTSArray<String>()
        // 2. 全部授权：直接主线程回调
        if (isGranted) {
            // Posted rather than called, so the callback runs on the main thread after this
            // dispatch chain returns, even if the request came from another thread.
            mainHandler.post {
                task.callback.invoke(true, emptyList)
            }
            // Finishing here recurses into dispatchNextPermissionTask, so a run of already granted
            // tasks drains in a single call chain.
            finishCurrentPermissionTask()
            return
        }
        // 3. 未授权：发起系统权限弹窗
        val activity = appActivityRef?.get() ?: run {
            // With no activity there is nothing to show a dialog on, so the task is reported as
            // not granted with an empty list.
            mainHandler.post {
                task.callback.invoke(false, emptyList)
            }
            finishCurrentPermissionTask()
            return
        }
        if (missingPermissions.isEmpty()) {
            mainHandler.post {
                task.callback.invoke(true, emptyList )
            }
            finishCurrentPermissionTask()
            return
        }
        // ===================== 启动60秒超时 =====================
        // 生成超时任务
        val timeoutRunnable = Runnable {
            Log.w(TAG, "permission request timeout ${PERMISSION_TIMEOUT_MS / 1000}s")
            currentTask?.let { task ->
                val timeoutList = UTSArray<String>()
                // The single entry "timeout" in the missing list lets callers tell a timeout apart
                // from a real denial.
                timeoutList.add("timeout")
                // 超时回调：告诉外部请求超时
                mainHandler.post {
                    task.callback.invoke(false, timeoutList)
                }
            }
            // 必须释放锁，必须拉起下一个任务，等待超时后的状态
            finishCurrentPermissionTask()
        }
        // 挂起超时任务
        currentPermissionTimeoutRunnable = timeoutRunnable
        // Fires 60 000 ms after the dialog is requested; if no result has arrived by then, the
        // task fails and the queue moves on.
        permissionTimeoutHandler.postDelayed(timeoutRunnable, PERMISSION_TIMEOUT_MS)

        // 发起唯一系统授权弹窗
        ActivityCompat.requestPermissions(activity, missingPermissions.toTypedArray(), PERM_REQ_CODE)
    }
    // 统一：清空当前任务+释放锁+安全拉起下一个任务
    private fun finishCurrentPermissionTask() {
        // 取消当前任务的超时，防止误触发
        currentPermissionTimeoutRunnable?.let {
            // Removing it first keeps a pending timeout from failing the next task after this one
            // has ended.
            permissionTimeoutHandler.removeCallbacks(it)
        }
        currentPermissionTimeoutRunnable = null
        currentTask = null
        // The lock is released before dispatching, otherwise the next dispatch would return at
        // once and the queue would stall.
        isPermissionRequesting = false
        //  任务全部结束（成功/失败/超时），触发下一个
        dispatchNextPermissionTask()
    }
    // 权限结果外部入口（兼容原有调用）
    fun onPermissionResult(
        perms: UTSArray<String>,
        grantResults: UTSArray<Number>
    ) {
        // For hosts that forward results themselves; converts UTS numbers to ints and then takes
        // the same path as the built-in listener.
        val permArr = Array(perms.size) { perms[it] }
        val grantArr = IntArray(grantResults.size) { grantResults[it].toInt() }
        handlePermissionResultInner(permArr, grantArr)
    }
    // 权限结果内部处理：只处理当前正在进行的权限任务
    private fun handlePermissionResultInner(permissions: Array<String>, grantResults: IntArray) {
        // A result that arrives with no task in progress, such as one after a timeout has fired,
        // is ignored.
        val task = currentTask ?: return
        // 筛选：收集本次被拒绝的权限
        val denyPermissions = mutableListOf<String>()
        // Permissions and results are paired by index. Example: perms [SCAN, CONNECT] with results
        // [GRANTED, DENIED] give the deny list [CONNECT] and allGranted false.
        permissions.forEachIndexed { index, perm ->
            if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                denyPermissions.add(perm)
            }
        }
        // 记下被拒绝的权限，供永久拒绝判断使用
        val deniedPrefs = appContext?.getSharedPreferences(DENIED_PREFS, Context.MODE_PRIVATE)?.edit()
        // Each denied permission is flagged true in the preferences file read by
        // hasPermissionPermanentDenied; apply writes asynchronously.
        denyPermissions.forEach { deniedPrefs?.putBoolean(it, true) }
        deniedPrefs?.apply()
        // An empty result means the dialog was interrupted or cancelled: it counts as not granted,
        // with an empty list.
        val isAllGranted = permissions.isNotEmpty() && denyPermissions.isEmpty()
        // 必转 UTSArray 对齐接口
        val utsDenyArr = UTSArray<String>()
        // Only the permissions denied in this result are returned, not the whole list that was
        // requested.
        denyPermissions.forEach { utsDenyArr.add(it) }
        // 主线程安全回调
        mainHandler.post{
            // task was captured before finishing, so the callback still reaches it after
            // currentTask has been cleared.
            task.callback.invoke(isAllGranted, utsDenyArr)
        }
        //  用户完成了权限操作，必须取消超时！
        // finish 方法里已经取消超时、释放锁、拉起下一个任务
        finishCurrentPermissionTask()
    }

    /** 六、蓝牙能力核心 开始扫描 **/
    fun startScan(callback: ((String) -> Unit)): Boolean{
        // 硬件不支持
        val bluetoothAdapter = BluetoothBridge.bluetoothAdapter ?: return false
        // 蓝牙未开启：引导系统开启蓝牙，认为可以继续，结果由系统结果那里各个权限结果在申请通用就好。
        if (!bluetoothAdapter.isEnabled) {
            // enableBluetooth only launches the system dialog and returns, so the adapter can
            // still be off at the later check, and startScan then returns false and has to be
            // called again once Bluetooth is on. Result code 0 means Android 12+ lacks the
            // permissions, so a RUN request is queued for them.
            enableBluetooth { resultCode ->
                if (resultCode == 0) {
                    //  降级拿普通权限
                    requestRunPermission { _, _ -> }
                }
            }
        }
        //  权限校验
        val (isGranted, _) = checkPermission(PermissionScene.SCAN_CLASSIC)
        // Uses the classic scan scene. If it is not granted, a scan request is queued with an
        // empty callback and this call returns false without waiting for the user.
        if (!isGranted) {
            requestScanPermission(true) { _, _ -> }
            return false
        }
        // 最终保险校验
        if (!bluetoothAdapter.isEnabled) return false
        // 必须：注册当前session的设备回调
        onDeviceFound = callback
        // 已在扫描：先取消再开
        if (bluetoothAdapter.isDiscovering) {
            // An existing discovery is cancelled so the new callback starts with a fresh scan.
            bluetoothAdapter.cancelDiscovery()
        }
        // 启动经典蓝牙扫描
        bluetoothAdapter.startDiscovery()

        // Pushes the status at once; the DISCOVERY_STARTED broadcast sends it again only if it
        // differs from lastStateJson.
        sendBluetoothStatus()

        // true only means startDiscovery was called; its own Boolean result is not passed on.
        return true
    }

    /** 七、蓝牙能力核心 停止扫描 **/
    // 停止扫描
    fun stopScan() {
        // 清空代理回调
        onDeviceFound = null
        // onDeviceFound is cleared first, so found-device posts still queued on the main thread
        // read null and reach no one.
        bluetoothAdapter?.cancelDiscovery()
        // 状态刷新
        sendBluetoothStatus()
    }
    // 彻底销毁
    fun release() {
        // 清空排队队列 + 取消超时任务
        // 取消超时回调，防止Activity销毁后还回调
        currentPermissionTimeoutRunnable?.let {
            // Only the timeout is cancelled here; the task currently waiting for a dialog result
            // is cleared below without a callback.
            permissionTimeoutHandler.removeCallbacks(it)
        }
        currentPermissionTimeoutRunnable = null

        // 清空队列，所有排队任务回调失败
        while (permissionTaskQueue.isNotEmpty()) {
            // Each queued task gets (false, empty list) on the main thread, the same shape a
            // missing activity produces.
            val task = permissionTaskQueue.poll()
            val emptyList = UTSArray<String>()
            mainHandler.post {
                // 释放回调：做兜底，告诉外部释放取消了
                task?.callback?.invoke(false, emptyList)
            }
        }
        // 重置队列状态
        currentTask = null
        // Reset so that a later init and request can dispatch again.
        isPermissionRequesting = false

        //  广播、蓝牙、上下文销毁
        val context = appContext ?: return
        // Reached only with a context: the line above returns when appContext is null and leaves
        // the receiver, adapter and callbacks as they are.
        scanReceiver?.let {
            if (receiverRegistered) {
                try {
                    // Unregistering uses the same application context the receiver was registered
                    // on, even when the activity is already gone.
                    context.unregisterReceiver(it)
                } catch (e: Exception) {
                    Log.e(TAG, "unregisterReceiver error", e)
                }
            }
        }
        scanReceiver = null
        // Reset so the next init registers the receiver again.
        receiverRegistered = false
        // 释放蓝牙代理
        stopScan()
        // Cleared after stopScan, which still needs the adapter to cancel discovery.
        bluetoothAdapter = null
        // 释放上下文
        appActivityRef?.clear()
        appActivityRef = null
        appContext = null
        // 清空所有回调引用
        onBleStateChange = null;
        onDeviceFound = null;
        // Cleared so the first status after a new init is never treated as a repeat.
        lastStateJson = null;
    }

    /** 内部工具方法 **/
    private fun sendBluetoothStatus() {
        // 数据缺失直接跳过
        val adapter = bluetoothAdapter ?: return
        val isEnable = adapter.isEnabled
        val isDiscovering = adapter.isDiscovering

        //  拼装JSON
        val json = JSONObject()
        json.put("available", isEnable)
        json.put("discovering", isDiscovering)
        // Keys are put in a fixed order, so equal states give equal strings. Example: after
        // {"available":true,"discovering":true}, an identical state is dropped, while a change to
        // discovering false is sent.
        val jsonStr = json.toString()

        // 去重：和上次状态一模一样，不重复推送
        if (jsonStr == lastStateJson) return

        // 更新缓存 + 主线程推送
        lastStateJson = jsonStr
        // onBleStateChange is read when the post runs, not when it is queued.
        mainHandler.post {
            onBleStateChange?.invoke(jsonStr)
        }
    }

    /**
     * Pushes {deviceId, connected} to onBleStateChange for ACL connect and disconnect broadcasts.
     * Unlike status, these are not deduplicated, so each broadcast gives one message.
     */
    private fun sendDeviceConnectState(
        intent: Intent?,
        isConnected: Boolean // 传入：已连接=true  断开连接=false
    ) {
        //  获取蓝牙设备
        val device = getBluetoothDeviceFromIntent(intent)
        // A broadcast without a readable device gives a null address, and nothing is sent.
        val deviceId = device?.address

        //  校验设备数据合法性
        if (deviceId.isNullOrBlank()) return

        mainHandler.post {
            // 构建监听状态JSON
            val json = JSONObject().apply {
                put("deviceId", deviceId)
                put("connected", isConnected)
            }

            // 手动调用，推送到UTS接口
            onBleStateChange?.invoke(json.toString())
        }
    }

    /**
     * Uses the typed getParcelableExtra on Android 13+ and the untyped one with a safe cast below
     * that; any Throwable is logged and becomes null.
     */
    private fun getBluetoothDeviceFromIntent(intent: Intent?): BluetoothDevice? {
        return try {
            when {
                // 安卓13+ (Tiramisu)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                    intent?.getParcelableExtra(
                        BluetoothDevice.EXTRA_DEVICE,
                        BluetoothDevice::class.java
                    )
                }
                // 安卓12及以下
                else -> {
                    intent?.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) as? BluetoothDevice
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "parse BluetoothDevice error", e)
            null
        }
    }

    // 注册系统广播接收器，监听扫描开始、结束、发现新设备
    private fun registerScanBroadcast(activity: Activity) {
        // All six actions share one receiver, so status, discovery, link and found events all flow
        // through the when below.
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED) //  经典蓝牙开关状态监听
            // 监听扫描开始
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            // 监听扫描结束
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            // 监听蓝牙连接成功/断开（经典蓝牙）
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            // 监听扫描新设备
            addAction(BluetoothDevice.ACTION_FOUND)
        }
        // 内部广播接收
        scanReceiver = object : BroadcastReceiver() {
            @SuppressLint("UnsafeProtectedBroadcastReceiver")
            override fun onReceive(context: Context?, intent: Intent?) {
                // The three adapter actions only refresh the status JSON, so a toggle or a
                // discovery start or end produces a push only if available or discovering changed.
                when (intent?.action) {
                    // 蓝牙开关变化
                    BluetoothAdapter.ACTION_STATE_CHANGED -> sendBluetoothStatus()
                    //  开始扫描
                    BluetoothAdapter.ACTION_DISCOVERY_STARTED -> sendBluetoothStatus()
                    // 扫描结束
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> sendBluetoothStatus()
                    // 发现新的蓝牙设备
                    BluetoothDevice.ACTION_FOUND -> parseFoundDevice(intent)
                    // 经典蓝牙连接成功
                    BluetoothDevice.ACTION_ACL_CONNECTED -> sendDeviceConnectState(intent, true)
                    // 经典蓝牙断开连接
                    BluetoothDevice.ACTION_ACL_DISCONNECTED -> sendDeviceConnectState(intent, false)
                }
            }
        }
        // Registered on the application context, not the activity, so it keeps working when init
        // runs again with a new activity, and release unregisters it from the same context.
        activity.applicationContext.registerReceiver(scanReceiver, filter)
    }

    /**
     * Builds one device JSON object per ACTION_FOUND broadcast and passes it to onDeviceFound as a
     * one-element JSON array string. The class comes from the broadcast's EXTRA_CLASS, not from
     * the device.
     */
    @SuppressLint("MissingPermission")
    private fun parseFoundDevice(intent: Intent?) {
        val device = getBluetoothDeviceFromIntent(intent)
        //  蓝牙MAC地址
        val mac = device?.address

        //  合法性校验（MAC空直接丢弃）
        if (mac.isNullOrBlank()) return

        // deviceClass stays null when the extra is missing, is not a BluetoothClass, or reading it
        // throws; classic and dual devices then report -1 and empty names.
        var deviceClass: BluetoothClass? = null
        try {
            // 安卓13+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                deviceClass = intent?.getParcelableExtra(
                    BluetoothDevice.EXTRA_CLASS,
                    BluetoothClass::class.java
                )
                // 安卓12及以下 / 兼容低版本
            } else {
                val obj = intent?.getParcelableExtra<Parcelable>(BluetoothDevice.EXTRA_CLASS)
                if (obj is BluetoothClass) {
                    deviceClass = obj
                } else {
                    deviceClass = null
                }
            }
        } catch (_: Throwable) {
            deviceClass = null
        }

        // 名称：广播自带 -> 设备名 -> 空串
        var name = intent?.getStringExtra(BluetoothDevice.EXTRA_NAME)
        // The name falls back from the broadcast extra to device.name and then to an empty string,
        // so the field is never null.
        if (name.isNullOrBlank()) name = device?.name
        if (name.isNullOrBlank()) name = ""

        // RSSI信号强度（无值默认-100）
        val rssi: Short = intent?.getShortExtra(BluetoothDevice.EXTRA_RSSI, (-100).toShort()) ?: -100
        // UI线程输出设备信息
        mainHandler.post {
            // 1. 基础字段全部直接取值
            val json = JSONObject()
            // Fields are read inside the post, so bondState and type reflect the device at the
            // moment the main thread runs it.
            json.put("name", name)
            json.put("deviceId", mac)
            // The address is written under both deviceId and mac.
            json.put("mac", mac)
            json.put("rssi", rssi)
            // 配对状态（无设备时为0）
            val bond = device?.bondState ?: 0
            json.put("bond", bond)
            json.put("bondName", getBondStateName(bond))
            // 蓝牙类型
            val type = device?.type ?: BluetoothDevice.DEVICE_TYPE_UNKNOWN
            json.put("deviceType", type)
            json.put("deviceName", getDeviceTypeName(type))

            // 2. 非经典、非双模（纯BLE或未知类型）：字段必须有，返回空值
            if (type != BluetoothDevice.DEVICE_TYPE_CLASSIC && type != BluetoothDevice.DEVICE_TYPE_DUAL) {
                // LE and unknown types get the same keys with placeholder values, so consumers can
                // read every key without checking the type first.
                json.put("major", -1) // -1 代表无大类
                json.put("majorName", "未知设备")
                json.put("subClass", -1) // -1 代表无小类
                json.put("subName", "")
                json.put("serviceState", JSONArray()) // 空数组，字段仍存在
            } else {
                // 3. 经典蓝牙、双模：原生取值，取不到就是-1、空字符串、空数组，不补任何默认内容
                val major = deviceClass?.majorDeviceClass
                ?: -1
                // cls is the full device class value, which getDeviceClassName matches as a whole
                // under its major.
                val cls = deviceClass?.deviceClass
                ?: -1

                json.put("major", major)
                // With no class, major is -1 and both name fields are empty rather than a default
                // label.
                json.put("majorName", if (major == -1) "" else getMajorClassName(major))
                json.put("subClass", cls)
                json.put("subName",
                    if (major == -1) ""
                else getDeviceClassName(major, cls))

                // 服务 原生判空，空给空数组，不补默认
                json.put("serviceState", getDeviceServiceStateArray(deviceClass))
            }

            // 数组包装
            val arr = JSONArray()
            // Wrapped in an array even for one device, so the callback always receives an array
            // string.
            arr.put(json)
            val jsonArrayStr = arr.toString()
            // 回调设备信息
            onDeviceFound?.invoke(jsonArrayStr)
        }
    }

    // 蓝牙大类名称
    private fun getMajorClassName(major: Int): String {
        // Maps a major class constant to a display label; any other value gives the generic
        // unknown label.
        return when (major) {
            BluetoothClass.Device.Major.COMPUTER -> "电脑设备"
            BluetoothClass.Device.Major.PHONE -> "手机/平板"
            BluetoothClass.Device.Major.NETWORKING -> "网络设备"
            BluetoothClass.Device.Major.AUDIO_VIDEO -> "音视频设备"
            BluetoothClass.Device.Major.PERIPHERAL -> "外设(键鼠/手柄)"
            BluetoothClass.Device.Major.IMAGING -> "图像设备(打印机/扫描仪)"
            BluetoothClass.Device.Major.WEARABLE -> "可穿戴设备(手环/手表)"
            BluetoothClass.Device.Major.TOY -> "蓝牙玩具"
            BluetoothClass.Device.Major.HEALTH -> "健康医疗设备"
            BluetoothClass.Device.Major.MISC -> "杂项设备"
            else -> "未知设备"
        }
    }

    // 小类设备名称：按大类细分，未细分的大类统一返回“未分类设备”
    private fun getDeviceClassName(major: Int, devClass: Int): String {
        // The sub-class name is chosen first by major and then by the full class value. An
        // unlisted value gets that major's own fallback label, and majors without a breakdown
        // (networking, imaging, misc and unknown ones) get the unclassified label.
        return when (major) {

            // 1. 电脑设备(COMPUTER)
            BluetoothClass.Device.Major.COMPUTER -> when (devClass) {
                0x104 -> "台式电脑"
                0x108 -> "服务器"
                0x10C -> "笔记本电脑"
                0x110 -> "手持PDA"
                0x114 -> "便携PDA"
                0x118 -> "穿戴式电脑"
                else -> "其他电脑设备"
            }

            // 2. 手机/平板(PHONE)
            BluetoothClass.Device.Major.PHONE -> when (devClass) {
                0x204 -> "功能手机"
                0x208 -> "无绳电话"
                0x20C -> "智能手机"
                0x210 -> "调制解调器"
                0x214 -> "ISDN电话"
                else -> "其他手机设备"
            }

            // 3. 音视频设备(AUDIO_VIDEO)
            BluetoothClass.Device.Major.AUDIO_VIDEO -> when (devClass) {
                0x400 -> "未分类音视频设备"
                0x404 -> "穿戴式耳机"
                0x408 -> "免提通话设备"
                0x410 -> "蓝牙麦克风"
                0x414 -> "蓝牙音箱"
                0x418 -> "蓝牙耳机"
                0x41C -> "便携播放器"
                0x420 -> "车载蓝牙"
                0x424 -> "电视盒子"
                0x428 -> "HiFi音频设备"
                0x42C -> "录像机"
                0x430 -> "视频摄像头"
                0x434 -> "摄像机"
                0x438 -> "视频显示器"
                0x43C -> "带音响显示器"
                0x440 -> "视频会议设备"
                0x448 -> "影音游戏玩具"
                else -> "其他音视频设备"
            }

            // 4. 外设(PERIPHERAL)
            BluetoothClass.Device.Major.PERIPHERAL -> when (devClass) {
                0x500 -> "无输入外设"
                0x540 -> "键盘"
                0x580 -> "鼠标"
                0x5C0 -> "键鼠套装"
                else -> "其他外设设备"
            }

            // 5. 可穿戴设备(WEARABLE)
            BluetoothClass.Device.Major.WEARABLE -> when (devClass) {
                0x704 -> "智能手表"
                0x708 -> "智能寻呼机"
                0x70C -> "智能外套"
                0x710 -> "智能头盔"
                0x714 -> "智能眼镜"
                else -> "其他智能穿戴设备"
            }

            // 6. 蓝牙玩具(TOY)
            BluetoothClass.Device.Major.TOY -> when (devClass) {
                0x804 -> "蓝牙机器人"
                0x808 -> "遥控车/飞行器"
                0x80C -> "智能玩偶人偶"
                0x810 -> "玩具遥控器"
                0x814 -> "游戏玩具"
                else -> "其他蓝牙玩具"
            }

            // 7. 健康医疗设备(HEALTH)
            BluetoothClass.Device.Major.HEALTH -> when (devClass) {
                0x904 -> "血压计"
                0x908 -> "体温计"
                0x90C -> "体重秤"
                0x910 -> "血糖仪"
                0x914 -> "血氧仪"
                0x918 -> "心率监测仪"
                0x91C -> "健康数据显示屏"
                else -> "其他健康医疗设备"
            }

            else -> "未分类设备"
        }
    }


    /**
     * 生成设备支持的服务列表 JSONArray
     * [{flag: 8192, enName: , cnName: }, {...}]
     */
    private fun getDeviceServiceStateArray(btClass: BluetoothClass?): JSONArray {
        // 蓝牙Service服务标记，有序
        val serviceList = listOf(
            Triple(BluetoothClass.Service.LIMITED_DISCOVERABILITY, "LIMITED_DISCOVERABILITY", "有限可发现"),
            Triple(BluetoothClass.Service.POSITIONING, "POSITIONING", "定位服务"),
            Triple(BluetoothClass.Service.NETWORKING, "NETWORKING", "网络共享"),
            Triple(BluetoothClass.Service.RENDER, "RENDER", "音频渲染输出"),
            Triple(BluetoothClass.Service.CAPTURE, "CAPTURE", "音频采集输入"),
            Triple(BluetoothClass.Service.OBJECT_TRANSFER, "OBJECT_TRANSFER", "文件对象传输"),
            Triple(BluetoothClass.Service.AUDIO, "AUDIO", "经典蓝牙音频A2DP"),
            Triple(BluetoothClass.Service.TELEPHONY, "TELEPHONY", "通话语音HFP"),
            Triple(BluetoothClass.Service.INFORMATION, "INFORMATION", "信息同步服务"),
            Triple(BluetoothClass.Service.LE_AUDIO, "LE_AUDIO", "BLE低延迟音频")
        )
        // Entries keep the order of serviceList, and a null class gives an empty array.
        val result = JSONArray()
        try {
            if (btClass == null) return result
            // 官方系统接口，全量遍历判断，获取标准Service
            for ((flag, enName, cnName) in serviceList) {
                // Each flag is tested on its own, so a class with both audio and telephony gives
                // two items.
                if (btClass.hasService(flag)) {
                    val item = JSONObject()
                    item.put("flag", flag)
                    item.put("enName", enName)
                    item.put("cnName", cnName)
                    result.put(item)
                }
            }
        } catch (e: Throwable) {
            // A failure keeps the entries added before it, so the array can be partial.
            Log.e(TAG, "check service error", e)
        }
        return result
    }

    // Bond 名称与设备类型名称
    private fun getBondStateName(state: Int): String {
        // Unknown bond states give an empty string.
        return when (state) {
            BluetoothDevice.BOND_NONE -> "未配对"
            BluetoothDevice.BOND_BONDING -> "配对中"
            BluetoothDevice.BOND_BONDED -> "已配对"
            else -> ""
        }
    }

    /**
     * Only classic, LE and dual have labels; DEVICE_TYPE_UNKNOWN gives an empty string.
     */
    private fun getDeviceTypeName(type: Int): String {
        return when (type) {
            BluetoothDevice.DEVICE_TYPE_CLASSIC -> "经典蓝牙"
            BluetoothDevice.DEVICE_TYPE_LE -> "低功耗BLE"
            BluetoothDevice.DEVICE_TYPE_DUAL -> "双模蓝牙"
            else -> ""
        }
    }
}
