/*
 * Robolectric tests of the Bluetooth module: permission requests, state queries, settings pages,
 * adapter and connection broadcasts, and discovery. Every test builds a fresh host activity with
 * an enabled shadow adapter. tearDown releases the module and idles the main looper, so queued
 * tasks are answered and the receiver is dropped before the next test. All callbacks go to record,
 * which stores each call's full argument list. Results are posted to the main looper, so tests
 * idle before reading calls.
 */
package uts.sdk.modules.wxyBluetooth

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import io.dcloud.uts.HostActivity
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import java.time.Duration
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Extras of the result intent that carry the requested permission names and their grant codes;
 * answerDialog fills them the way the system does.
 */
const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
    /**
     * A scan request asks for exactly these two permissions, in this order.
     */
    private val scanPermissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    private lateinit var host: HostActivity
    private lateinit var adapter: BluetoothAdapter
    // 回调收到的参数
    private val calls = mutableListOf<List<Any?>>()
    private val record = UTSCallback { args -> calls.add(args.toList()) }

    @Before
    fun setUp() {
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
    }

    @After
    fun tearDown() {
        releaseBleByJs()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun grantScanPermissions() = shadowOf(host.application).grantPermissions(*scanPermissions)

    // 像系统一样交回权限弹窗的结果
    private fun answerDialog(vararg grants: Int) {
        // The permission dialog is started for result, and the names are copied from it so that
        // the answer matches the request.
        val request = shadowOf(host).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(PERMISSION_NAMES)
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, grants))
    }

    private fun broadcast(intent: Intent) {
        host.sendBroadcast(intent)
        idle()
    }

    /**
     * RSSI is put as a short. BluetoothClass has no public constructor, so it is built through
     * reflection.
     */
    private fun found(device: BluetoothDevice, bluetoothClass: Int?) = Intent(BluetoothDevice.ACTION_FOUND)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
        .putExtra(BluetoothDevice.EXTRA_RSSI, (-60).toShort())
        .also { intent ->
            if (bluetoothClass != null) intent.putExtra(BluetoothDevice.EXTRA_CLASS,
                ReflectionHelpers.callConstructor(BluetoothClass::class.java, ClassParameter.from(Int::class.javaPrimitiveType, bluetoothClass)))
        }

    /**
     * The name joins the type constant to a fixed prefix; DEVICE_TYPE_CLASSIC, which is 1, gives
     * "设备1".
     */
    private fun device(mac: String, type: Int) = adapter.getRemoteDevice(mac).also {
        shadowOf(it).setType(type)
        shadowOf(it).setName("设备$type")
    }

    @Test
    fun stateQueriesReadTheDevice() {
        initBleByJs(null)
        val packageManager = shadowOf(host.packageManager)
        packageManager.setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true)
        packageManager.setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, false)
        packageManager.setSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK, true)
        Settings.Secure.putInt(host.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF)
        // Expected order: Bluetooth hardware present, no GPS feature, location hardware through
        // the network feature, adapter on, not discovering, location off.
        assertEquals(listOf(true, false, true, true, false, false),
            listOf(hasBluetoothHardwareByJs(), hasGpsHardwareByJs(), hasLocationHardwareByJs(), isBluetoothEnabledByJs(), isBluetoothDiscoveringByJs(), isLocationEnabledByJs()))
        // Turning location mode on and the adapter off flips those two answers.
        Settings.Secure.putInt(host.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
        shadowOf(adapter).setEnabled(false)
        assertEquals(listOf(true, false), listOf(isLocationEnabledByJs(), isBluetoothEnabledByJs()))
    }

    @Test
    fun settingsPagesAreOpened() {
        initBleByJs(null)
        goToBleSettingByJs()
        goToLocationSettingByJs()
        BluetoothBridge.goToAppPermissionSetting()
        val app = shadowOf(host.application)
        // 最近启动的页面先取出
        val details = app.nextStartedActivity
        // The app details page is opened for this package through a "package:" URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:" + host.packageName, details.action to details.dataString)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, app.nextStartedActivity.action)
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, app.nextStartedActivity.action)
    }

    @Test
    fun enableBluetoothAnswersMinusOneZeroOrOne() {
        // Before init the answer is -1; after init without permissions it is 0; with permissions
        // it is 1, and an enable request is started with BT_ENABLE_REQ_CODE.
        enableBluetoothByJs(record)
        initBleByJs(null)
        enableBluetoothByJs(record)
        grantScanPermissions()
        enableBluetoothByJs(record)
        assertEquals(listOf(listOf<Any?>(-1), listOf<Any?>(0), listOf<Any?>(1)), calls)
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE to BluetoothBridge.BT_ENABLE_REQ_CODE, started.intent.action to started.requestCode)
    }

    @Test
    fun permissionRequestsShowOneDialogAtATimeAndTakeOnlyTheirOwnResults() {
        initBleByJs(null)
        // 从未申请过的权限不算永久拒绝
        assertFalse(BluetoothBridge.hasPermissionPermanentDenied(PermissionScene.SCAN_CLASSIC))
        requestScanPermissionByJs(true, record)
        val dialog = shadowOf(host).lastRequestedPermission
        // The request code and the permission list identify the dialog that this task opened.
        assertEquals(BluetoothBridge.PERM_REQ_CODE to scanPermissions.toList(), dialog.requestCode to dialog.requestedPermissions.toList())
        // Queued behind the open dialog; no second dialog appears yet.
        requestRunPermissionByJs(record)
        // 另一个请求的结果不影响当前任务
        host.onRequestPermissionsResult(7, scanPermissions, intArrayOf(0, 0))
        idle()
        assertSame(dialog, shadowOf(host).lastRequestedPermission)
        assertEquals(0, calls.size)

        answerDialog(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)
        idle()
        // The scan permission was granted and the connect permission denied, so the result is
        // false with the denied names.
        assertEquals(listOf(false, listOf(Manifest.permission.BLUETOOTH_CONNECT)), calls[0])
        // 排队的下一个任务接着弹窗，60 秒内无结果则超时
        assertTrue(dialog !== shadowOf(host).lastRequestedPermission)
        // At 59 seconds nothing has happened; one more second reaches the 60-second limit and the
        // queued task reports "timeout".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertEquals(1, calls.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(false, listOf("timeout")), calls[1])

        // 被拒绝过、且不再弹出说明的权限才是永久拒绝
        assertTrue(BluetoothBridge.hasPermissionPermanentDenied(PermissionScene.SCAN_CLASSIC))
        // Once a rationale would be shown, the permissions no longer count as permanently denied.
        scanPermissions.forEach { shadowOf(host.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        assertFalse(BluetoothBridge.hasPermissionPermanentDenied(PermissionScene.SCAN_CLASSIC))
        grantScanPermissions()
        // Both permissions are already granted, so the result is true with no denied names.
        requestScanPermissionByJs(false, record)
        idle()
        assertEquals(listOf(true, emptyList<String>()), calls[2])
    }

    @Test
    fun anInterruptedDialogIsNoGrant() {
        initBleByJs(null)
        requestScanPermissionByJs(true, record)
        // 弹窗被打断时系统交回空数组
        shadowOf(host).receiveResult(shadowOf(host).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        // An empty answer counts as not granted, with no denied names listed.
        assertEquals(listOf(false, emptyList<String>()), calls.single())
    }

    @Test
    fun resultsHandedOverByJsReachTheTask() {
        initBleByJs(null)
        requestRunPermissionByJs(record)
        // Results handed over from the JS side reach the waiting task; code 0 means granted.
        onRequestPermissionsResultByJs(UTSArray<String>().apply { addAll(scanPermissions) }, UTSArray<Number>().apply { add(0); add(0) })
        idle()
        assertEquals(listOf(true, emptyList<String>()), calls.single())
    }

    @Test
    fun initSendsAdapterStateAndConnectionsOnce() {
        initBleByJs(record)
        broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        val phone = device("00:11:22:33:44:55", BluetoothDevice.DEVICE_TYPE_CLASSIC)
        broadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, phone))
        broadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, phone))
        shadowOf(adapter).setEnabled(false)
        broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        // Repeated state broadcasts with an unchanged state give a single available:true message.
        // ACL broadcasts report the device address with its connection state.
        assertEquals(listOf(
            """{"available":true,"discovering":false}""",
            """{"deviceId":"00:11:22:33:44:55","connected":true}""",
            """{"deviceId":"00:11:22:33:44:55","connected":false}""",
            """{"available":false,"discovering":false}"""
        ), calls.map { it[0] })

        // Activity 已被回收时释放，再由新的 Activity 初始化，仍能收到状态
        BluetoothBridge.appActivityRef?.clear()
        releaseBleByJs()
        Robolectric.buildActivity(HostActivity::class.java).setup()
        initBleByJs(record)
        broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        // After re-initialising, exactly one receiver is registered, and one new message arrives
        // for the state broadcast.
        assertEquals(listOf(1, 1), listOf(shadowOf(host.application).registeredReceivers.size, calls.size - 4))
    }

    @Test
    fun startScanDiscoversDevicesUntilStopped() {
        initBleByJs(null)
        // Without permissions startScan returns false and opens the permission dialog instead.
        assertFalse(startScanByJs(record))
        assertEquals(BluetoothBridge.PERM_REQ_CODE, shadowOf(host).lastRequestedPermission.requestCode)
        answerDialog(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED)
        // Besides answering the dialog, the shadow grant is set so that the second startScan finds
        // the permissions granted.
        grantScanPermissions()

        assertTrue(startScanByJs(record))
        assertTrue(isBluetoothDiscoveringByJs())
        // 音视频大类 0x400、小类 0x404，服务位 RENDER 与 AUDIO
        broadcast(found(device("00:11:22:33:44:55", BluetoothDevice.DEVICE_TYPE_CLASSIC), 0x240404))
        broadcast(found(device("66:77:88:99:AA:BB", BluetoothDevice.DEVICE_TYPE_LE), null))
        // Each found broadcast yields a JSON array string that holds one device object.
        val classic = JSONArray(calls[0][0] as String).getJSONObject(0)
        assertEquals(listOf("设备1", "00:11:22:33:44:55", -60, "经典蓝牙", 0x400, "音视频设备", 0x404, "穿戴式耳机"),
            listOf("name", "mac", "rssi", "deviceName", "major", "majorName", "subClass", "subName").map { classic.get(it) })
        val services = classic.getJSONArray("serviceState")
        assertEquals(listOf("RENDER", "AUDIO"), (0 until services.length()).map { services.getJSONObject(it).getString("enName") })
        val le = JSONArray(calls[1][0] as String).getJSONObject(0)
        // Without a class extra the device gets major -1, an unknown-device name and no service
        // entries.
        assertEquals(listOf(-1, "未知设备", 0), listOf(le.get("major"), le.get("majorName"), le.getJSONArray("serviceState").length()))

        stopScanByJs()
        assertFalse(isBluetoothDiscoveringByJs())
        broadcast(found(device("00:11:22:33:44:55", BluetoothDevice.DEVICE_TYPE_CLASSIC), null))
        // After stopScan, found broadcasts no longer reach the callback, so the count stays at 2.
        assertEquals(2, calls.size)
    }

    @Test
    fun releaseAnswersQueuedTasksAndDropsTheReceiver() {
        initBleByJs(null)
        // init registers exactly one receiver.
        assertEquals(1, shadowOf(host.application).registeredReceivers.size)
        requestScanPermissionByJs(true, record)
        requestRunPermissionByJs(record)
        releaseBleByJs()
        idle()
        // Release produces exactly one callback, (false, []), drops the receiver, and leaves
        // isBluetoothEnabledByJs reporting false.
        assertEquals(listOf(false, emptyList<String>()), calls.single())
        assertEquals(listOf(0, false), listOf(shadowOf(host.application).registeredReceivers.size, isBluetoothEnabledByJs()))
    }
}
