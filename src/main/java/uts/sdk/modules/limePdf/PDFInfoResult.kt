package uts.sdk.modules.limePdf

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Carries only the page count, which is non-nullable and required.
 */
open class PDFInfoResult(
    @field:JsonNotNull
    open var pageCount: Number
) : UTSObject()
