/*
 * Bundles the citizen-facing message, support code and allowed retry/exit actions.
 */
package com.beltanex.mobile.startup

data class SupportPresentation(
    val title: String,
    val citizenMessage: String,
    val supportCode: SupportErrorCode,
    val retryAllowed: Boolean = true,
    val exitAllowed: Boolean = true,
)
