/*
 * Shared URLs and a config for several test files: an https base origin H, a page P, an https
 * subdomain, the same host over http, an external site, the local splash asset, and cfg with only
 * the required values set.
 */
package com.beltanex.mobile.rulefixture

import com.beltanex.mobile.config.AppConfig

const val H = "https://beltanex.arak.example"
const val P = "$H/p"
const val SUB = "https://m.beltanex.arak.example"
const val PLAIN = "http://beltanex.arak.example"
const val EXT = "https://cafebazaar.ir/"
const val SPLASH = "file:///android_asset/splash.html"
val cfg = AppConfig("arak", "ir.arak.ras.beltanex", "App", 3, "2.0.1", "$H/", "/api/app-params",
    listOf("beltanex.arak.example"), listOf("cafebazaar.ir"))
