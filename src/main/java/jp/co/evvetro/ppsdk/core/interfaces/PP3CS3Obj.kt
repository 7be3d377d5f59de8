/*
 * Immutable pair of an object URL and its last-modified string.
 */
package jp.co.evvetro.ppsdk.core.interfaces

class PP3CS3Obj(val url : String, val s3FileLastModified : String)
