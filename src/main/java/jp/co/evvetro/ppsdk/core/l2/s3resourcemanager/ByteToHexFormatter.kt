/*
 * Formats one byte as two lowercase hex digits, for example -1 becomes "ff".
 */
package jp.co.evvetro.ppsdk.core.l2.s3resourcemanager

internal val ByteToHexFormatter = { byte: Byte ->
    String.format("%02x", byte)
}
