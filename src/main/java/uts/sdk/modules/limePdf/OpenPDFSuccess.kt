/*
 * Carries a page number and a total page count, both marked @JsonNotNull as non-null.
 */
package uts.sdk.modules.limePdf

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class OpenPDFSuccess(
    @field:JsonNotNull
    open var page: Number,
    @field:JsonNotNull
    open var pageCount: Number
) : UTSObject()
