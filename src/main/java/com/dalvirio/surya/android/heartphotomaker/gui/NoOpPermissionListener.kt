/*
 * Implements both permission callbacks with empty bodies, for requests whose outcome needs no
 * action.
 */
package com.dalvirio.surya.android.heartphotomaker.gui

import app.selvatra.PermissionRequester

internal class NoOpPermissionListener : PermissionRequester.PermissionResultListener {

    override fun onPermissionResult(permission: String, permanentlyDenied: Boolean) {
    }

    override fun onPermissionGranted(permission: String) {
    }
}
