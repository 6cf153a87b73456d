package uts.sdk.modules.limeScan

/**
 * 扫码成功的回调返回值
 */
interface ScanCodeSuccessCallbackResult {
    /**
     * 扫码内容
     */
    var result: String
    /**
     * 码的类型
     */
    var scanType: String
    /**
     * 字符集
     */
    var charSet: String
    /**
     * 原始数据
     */
    var rawData: String
    /**
     * 码的路径
     */
    var path: String
    /**
     * 返回信息
     */
    var errMsg: String
}
