/*
 * The three outcomes a back press can map to, chosen by BackActionResolver.
 */
package com.beltanex.mobile.webview

internal enum class BackAction {
    ExitImmediately,
    GoBack,
    DoubleBackOrExit,
}
