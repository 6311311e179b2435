/*
 * Checks that download names keep non-Latin letters and spaces, drop path prefixes, collapse
 * reserved and control characters into single underscores with edge ones trimmed, fall back to
 * "download" when nothing is left, and meet the length limit by cutting the base name: 16
 * characters plus .pdf make 20.
 */
package com.beltanex.mobile.webview

import com.beltanex.mobile.webview.DownloadFileName.sanitize
import org.junit.Assert.assertEquals
import org.junit.Test

class DownloadFileNameTest {
    @Test fun safeNamesStay() {
        assertEquals("report.pdf", sanitize("report.pdf"))
        assertEquals("گزارش مالی.pdf", sanitize("گزارش مالی.pdf"))
    }

    @Test fun reservedCharsBecomeSingleUnderscores() {
        assertEquals("a_b_c.pdf", sanitize("../dir\\?a<>:\"b|*\u0001c?.pdf"))
        assertEquals("download.pdf", sanitize("<>?.pdf"))
    }

    @Test fun lengthLimitKeepsExtension() {
        assertEquals("a".repeat(16) + ".pdf", sanitize("a".repeat(50) + ".pdf", 20))
    }
}
