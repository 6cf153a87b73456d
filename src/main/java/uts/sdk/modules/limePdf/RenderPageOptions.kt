/*
 * Typed options for rendering one PDF page: url and page are required, and dpi, format, quality
 * and asBase64 are optional; success gets a RenderPageResult, fail gets a PDFError.
 */
package uts.sdk.modules.limePdf

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RenderPageOptions(
    @field:JsonNotNull
    open var url: String,
    @field:JsonNotNull
    open var page: Number,
    open var dpi: Number? = null,
    open var format: String? = null,
    open var quality: Number? = null,
    open var asBase64: Boolean? = null,
    open var success: ((result: RenderPageResult) -> Unit)? = null,
    open var fail: ((error: PDFError) -> Unit)? = null,
    open var complete: (() -> Unit)? = null
) : UTSObject()
