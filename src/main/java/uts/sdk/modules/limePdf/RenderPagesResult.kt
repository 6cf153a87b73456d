/*
 * Groups several RenderPageResult entries in images with the page count, both non-null.
 */
package uts.sdk.modules.limePdf

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class RenderPagesResult(
    @field:JsonNotNull
    open var images: UTSArray<RenderPageResult>,
    @field:JsonNotNull
    open var pageCount: Number
) : UTSObject()
