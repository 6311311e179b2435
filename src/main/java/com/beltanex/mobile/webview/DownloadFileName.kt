/*
 * Makes a download file name safe to store. It keeps only the last path segment and a short
 * letter-or-digit extension, replaces reserved and control characters, and caps the total length
 * at maxLength.
 */
package com.beltanex.mobile.webview

internal object DownloadFileName {
    fun sanitize(
        raw: String,
        maxLength: Int = 120,
    ): String {
        val lastSegment = raw.substringAfterLast('/').substringAfterLast('\\')
        // The extension is lowercased and kept only if it has 1 to 10 letters or digits, so
        // "a.tar-gz" keeps no extension. Example: "dir/My:File?.PDF" gives base "My:File?", then
        // "My_File_", then "My_File.pdf".
        val extension =
            lastSegment
                .substringAfterLast('.', missingDelimiterValue = "")
                .lowercase()
                .takeIf { it.length in 1..10 && it.all(Char::isLetterOrDigit) }
        val withoutExtension =
            if (extension == null) {
                lastSegment
            } else {
                lastSegment.dropLast(extension.length + 1)
            }
        val replaced = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]").replace(withoutExtension, "_")
        // Runs of underscores collapse to one and edge underscores are trimmed. A base that ends
        // up empty becomes "download".
        val cleaned = Regex("_+").replace(replaced, "_").trim('_').ifBlank { "download" }
        val suffix = extension?.let { ".$it" }.orEmpty()
        // The suffix length is reserved first and at least one base character is kept. With
        // maxLength 120 and ".pdf", the base is cut to 116 characters.
        val allowedBaseLength = (maxLength - suffix.length).coerceAtLeast(1)
        return cleaned.take(allowedBaseLength) + suffix
    }
}
