/*
 * Immutable stored log row; every field is fixed when it is constructed.
 */
package jp.co.evvetro.ppsdk.core.interfaces

class PP3CLogDBEntity(
    val id: Long,
    val logType: String,
    val log: String,
    val immediate: Boolean,
    val created: String
)
