/*
 * Implements PDFError with one constructor that sets both lateinit fields, so both are always
 * initialized after construction.
 */
package uts.sdk.modules.limePdf

open class PDFErrorImpl : PDFError {
    override lateinit var errCode: Number
    override lateinit var errMsg: String

    constructor(errCode: Number, errMsg: String? = null) {
        this.errCode = errCode;
        // 未传入错误信息时按错误码查表，查不到则使用默认文案
        this.errMsg = errMsg ?: errMsgMap[errCode] ?: "未知错误";
    }
}
