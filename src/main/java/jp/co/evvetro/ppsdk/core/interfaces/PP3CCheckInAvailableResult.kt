/*
 * Holds a string result code and an error message that may be null.
 */
package jp.co.evvetro.ppsdk.core.interfaces

data class PP3CCheckInAvailableResult(
    var code: String,
    var errorMessage: String?
)
