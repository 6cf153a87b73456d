/*
 * JSON-object form of RenderPagesOptions: url is lateinit and must be set before it is read, and
 * the three callbacks are UTSCallback values.
 */
package uts.sdk.modules.limePdf

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class RenderPagesOptionsJSONObject() : UTSJSONObject() {
    open lateinit var url: String
    open var pages: UTSArray<Number>? = null
    open var dpi: Number? = null
    open var format: String? = null
    open var quality: Number? = null
    open var asBase64: Boolean? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
