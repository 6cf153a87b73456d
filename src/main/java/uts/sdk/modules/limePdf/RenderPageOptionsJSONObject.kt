/*
 * JSON-object form of RenderPageOptions with the same fields; url and page are lateinit, and the
 * callbacks are untyped UTSCallback values.
 */
package uts.sdk.modules.limePdf

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class RenderPageOptionsJSONObject() : UTSJSONObject() {
    open lateinit var url: String
    open lateinit var page: Number
    open var dpi: Number? = null
    open var format: String? = null
    open var quality: Number? = null
    open var asBase64: Boolean? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
