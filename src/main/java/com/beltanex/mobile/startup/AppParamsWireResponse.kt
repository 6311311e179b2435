/*
 * Describes the raw app-params JSON as Gson decodes it, before any checking. Every field is
 * nullable because a key the server omits is left null, which the validator then reports or
 * defaults.
 */
package com.beltanex.mobile.startup

import com.google.gson.annotations.SerializedName

/**
 * The SerializedName keys must match the server's JSON keys exactly, so changing their spelling
 * would leave those fields null.
 */
data class AppParamsWireResponse(
    @SerializedName("AppVersion") val appVersion: String?,
    @SerializedName("AppIsAcitve") val appIsActive: Boolean?,
    @SerializedName("ServiceIsAcitve") val serviceIsActive: Boolean?,
    @SerializedName("AppDisabledMessge") val appDisabledMessage: String?,
    @SerializedName("AppDownloadBazaarLink") val appDownloadBazaarLink: String?,
    @SerializedName("AppDownloadDirectLink") val appDownloadDirectLink: String?,
    @SerializedName("AppDownloadMayketLink") val appDownloadMyketLink: String?,
    @SerializedName("AppDownloadSibcheLink") val appDownloadSibcheLink: String?,
)
