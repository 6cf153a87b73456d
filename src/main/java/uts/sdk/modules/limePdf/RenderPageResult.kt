/*
 * Describes one rendered page: a path, its width and height, the page number and the page count;
 * all five fields are @JsonNotNull.
 */
package uts.sdk.modules.limePdf

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RenderPageResult(
    @field:JsonNotNull
    open var path: String,
    @field:JsonNotNull
    open var width: Number,
    @field:JsonNotNull
    open var height: Number,
    @field:JsonNotNull
    open var page: Number,
    @field:JsonNotNull
    open var pageCount: Number
) : UTSObject()
