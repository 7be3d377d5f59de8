/*
 * Pairs a request body with a callback that takes two strings.
 */
package jp.co.evvetro.ppsdk.core.interfaces

class PP3CLogSendObj(val requestBody: String, val callback: (String, String) -> Unit)
