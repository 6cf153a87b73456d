/*
 * Checks that ScanCodeSuccessCallbackResultImpl keeps the given result and type, leaves charSet,
 * rawData and path empty, and sets errMsg to "ok".
 */
package uts.sdk.modules.limeScan

import org.junit.Assert.assertEquals
import org.junit.Test

class ScanResultTest {
    @Test
    fun theImplIsAScanResultWithTheCallersResultAndType() {
        val scan: ScanCodeSuccessCallbackResult = ScanCodeSuccessCallbackResultImpl("6901234567892", "EAN_13")
        assertEquals(listOf("6901234567892", "EAN_13", "", "", "", "ok"),
            listOf(scan.result, scan.scanType, scan.charSet, scan.rawData, scan.path, scan.errMsg))
    }
}
