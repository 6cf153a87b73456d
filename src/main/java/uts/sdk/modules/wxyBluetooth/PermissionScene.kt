/*
 * Enumerates three permission scenes, RUN, SCAN_CLASSIC and SCAN_BLE, in that declaration order.
 */
package uts.sdk.modules.wxyBluetooth

enum class PermissionScene {
  RUN,
  SCAN_CLASSIC,
  SCAN_BLE
}
