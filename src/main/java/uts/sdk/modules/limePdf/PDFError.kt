/*
 * Contract for an error: a numeric code and a message, both mutable.
 */
package uts.sdk.modules.limePdf

open interface PDFError {
    open var errCode: Number
    open var errMsg: String
}
