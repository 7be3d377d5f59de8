/*
 * Three presentation styles for the disclosure screen, each with a fixed integer code.
 */
package jp.co.evvetro.ppsdk.core.consts

enum class PP3CUserInformationDisclosureType(val value: Int) {
    WebView(0),
    Dialog(1),
    LowerHalfView(2)
}
