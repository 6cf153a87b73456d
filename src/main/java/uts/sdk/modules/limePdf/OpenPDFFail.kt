package uts.sdk.modules.limePdf

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * uni.openPDF的失败回调
 */
open class OpenPDFFail constructor(
    /**
     * 错误信息
     */
    @JsonNotNull
    var errMsg: String,
) : UTSObject()
