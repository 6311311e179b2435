/*
 * Lists the supported app stores with display text, store package name, and accepted web hosts.
 */
package com.beltanex.mobile.startup

enum class MarketKind(
    val label: String,
    val packageName: String,
    val approvedHosts: Set<String>,
) {
    BAZAAR(
        label = "کافه بازار",
        packageName = "com.farsitel.bazaar",
        approvedHosts = setOf("cafebazaar.ir", "www.cafebazaar.ir"),
    ),
    MYKET(
        label = "مایکت",
        packageName = "ir.mservices.market",
        approvedHosts = setOf("myket.ir", "www.myket.ir"),
    ),
}
