/*
 * Typed options for rendering several pages of one PDF: only url is required, while the pages list
 * and output settings are optional; success gets a RenderPagesResult, fail gets a PDFError.
 */
package uts.sdk.modules.limePdf

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class RenderPagesOptions(
    @field:JsonNotNull
    open var url: String,
    open var pages: UTSArray<Number>? = null,
    open var dpi: Number? = null,
    open var format: String? = null,
    open var quality: Number? = null,
    open var asBase64: Boolean? = null,
    open var success: ((result: RenderPagesResult) -> Unit)? = null,
    open var fail: ((error: PDFError) -> Unit)? = null,
    open var complete: (() -> Unit)? = null
) : UTSObject()
