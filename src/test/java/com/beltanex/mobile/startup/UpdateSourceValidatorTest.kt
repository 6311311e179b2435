/*
 * Checks which update sources UpdateSourceValidator accepts and how a market source is turned into
 * a browser URL.
 */
package com.beltanex.mobile.startup

import com.beltanex.mobile.startup.MarketKind.BAZAAR
import com.beltanex.mobile.startup.UpdateSource.Market
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateSourceValidatorTest {
    private fun market(url: String, id: String = APP_ID) = UpdateSourceValidator.isValidMarket(Market(BAZAAR, url), id)
    private fun apk(url: String) = UpdateSourceValidator.isValidDirectApk(UpdateSource.DirectApk(url), testConfig())
    private fun fallback(kind: MarketKind, url: String) = MarketStoreUrls.browserFallbackUrl(Market(kind, url), APP_ID)

    @Test
    fun marketNeedsApprovedHostOrMarketSchemeAndExactlyTheAppPackage() {
        // Host case, a www prefix and a trailing dot are tolerated, and the market scheme with
        // details?id is accepted too.
        assertTrue(market("https://WWW.cafebazaar.ir./app/$APP_ID"))
        assertTrue(market("market://details?id=$APP_ID"))
        // Another market's host, plain http, another package, or an extra query naming another
        // package is refused.
        assertFalse(market("https://myket.ir/app/$APP_ID"))
        assertFalse(market("http://cafebazaar.ir/app/$APP_ID"))
        assertFalse(market("https://cafebazaar.ir/app/ir.other"))
        assertFalse(market("https://cafebazaar.ir/app/$APP_ID?pname=ir.other"))
        // This package is refused even when it equals the id passed in.
        assertFalse(market("https://cafebazaar.ir/app/com.farsitel.bazaar", "com.farsitel.bazaar"))
    }

    @Test
    fun directApkMustBeHttpsOnInternalHostEndingApk() {
        // The extension check ignores case.
        assertTrue(apk("https://dl.internal.ir/app.APK"))
        assertFalse(apk("http://dl.internal.ir/app.apk"))
        // The host must end at a listed internal host on a label boundary, so a name that merely
        // contains it fails, as does an extension that is not last.
        assertFalse(apk("https://internal.ir.evil.com/app.apk"))
        assertFalse(apk("https://dl.internal.ir/app.apk.txt"))
    }

    @Test
    fun browserFallbackKeepsHttpsUrlElseOpensStorePage() {
        assertEquals("https://cafebazaar.ir/x", fallback(BAZAAR, "https://cafebazaar.ir/x"))
        // A market-scheme or http link is replaced by that market's https page for the app id,
        // while an https link is kept.
        assertEquals("https://cafebazaar.ir/app/$APP_ID", fallback(BAZAAR, "market://x"))
        assertEquals("https://myket.ir/app/$APP_ID", fallback(MarketKind.MYKET, "http://myket.ir"))
    }
}
