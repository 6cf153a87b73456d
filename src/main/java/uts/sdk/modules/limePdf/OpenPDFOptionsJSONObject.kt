/*
 * Holds the options for opening a PDF as a JSON object: a required url, optional password, page,
 * scale, scrolling and layout switches, render type, and three callback slots.
 */
package uts.sdk.modules.limePdf

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class OpenPDFOptionsJSONObject() : UTSJSONObject() {
    /**
     * Reading url before it is assigned throws UninitializedPropertyAccessException.
     */
    open lateinit var url: String
    open var password: String? = null
    open var page: Number? = null
    open var scale: Number? = null
    open var zoomEnable: Boolean? = null
    open var swipeHorizontal: Boolean? = null
    open var spacing: Number? = null
    open var scrollEnable: Boolean? = null
    open var backTop: Boolean? = null
    open var scrollView: Boolean? = null
    open var renderType: String? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
