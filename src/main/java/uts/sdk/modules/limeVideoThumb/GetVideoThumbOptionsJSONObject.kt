/*
 * Mutable JSON-side form of GetVideoThumbOptions: path must be set before it is read, while time
 * and the callbacks may stay null.
 */
package uts.sdk.modules.limeVideoThumb

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class GetVideoThumbOptionsJSONObject() : UTSJSONObject() {
    open lateinit var path: String
    open var time: Number? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
