/*
 * Carries one scan result: the constructor sets result and scanType, while charSet, rawData and
 * path stay empty and errMsg stays "ok".
 */
package uts.sdk.modules.limeScan

// 扫码返回值实现
class ScanCodeSuccessCallbackResultImpl(result : String,scanType : String) : ScanCodeSuccessCallbackResult {
    override var result = ""
    override var scanType = "QR_CODE"
    override var charSet = ""
    override var rawData = ""
    override var path = ""
    override var errMsg = "ok"
    init {
        this.result = result
        this.scanType = scanType
    }
}
