/*
 * Decides whether a downloaded APK may replace the installed copy of an expected package,
 * returning Valid or Invalid with a short reason code. validate runs its checks in a fixed order
 * and stops at the first failure: parse, package name, version, installed lookup, parse with
 * signing data, then signer match. The compat helpers use the flags-object API on Android 13 and
 * later and the int-flag API before that.
 */
package com.beltanex.mobile.startup

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build

object ApkUpdateValidator {
    fun validate(
        packageManager: PackageManager,
        expectedPackageName: String,
        apkPath: String,
        currentVersionCode: Long,
    ): ApkValidationResult {
        val archiveInfo =
            packageManager.getPackageArchiveInfoCompat(apkPath)
                ?: return ApkValidationResult.Invalid("parse")
        if (archiveInfo.packageName != expectedPackageName) {
            return ApkValidationResult.Invalid("package")
        }
        // The new version must be strictly higher: with currentVersionCode 42, an archive at 42
        // fails with version, while one at 43 passes.
        if (archiveInfo.versionCodeLongCompat() <= currentVersionCode) {
            return ApkValidationResult.Invalid("version")
        }

        // A lookup failure, such as the package not being installed, is caught and reported as
        // installed.
        val installedInfo =
            runCatching {
                packageManager.getPackageInfoCompat(
                    expectedPackageName,
                    signingFlags(),
                )
            }.getOrNull() ?: return ApkValidationResult.Invalid("installed")
        // The archive is parsed a second time with GET_SIGNING_CERTIFICATES so that its
        // signingInfo is filled in.
        val archiveSigningInfo =
            packageManager.getPackageArchiveInfoCompat(apkPath, signingFlags())
                ?: return ApkValidationResult.Invalid("parse")
        if (!signersMatch(installedInfo, archiveSigningInfo)) {
            return ApkValidationResult.Invalid("signer")
        }

        return ApkValidationResult.Valid
    }

    private fun PackageManager.getPackageArchiveInfoCompat(
        path: String,
        flags: Int = 0,
    ): PackageInfo? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getPackageArchiveInfo(path, PackageManager.PackageInfoFlags.of(flags.toLong()))
        } else {
            @Suppress("DEPRECATION")
            getPackageArchiveInfo(path, flags)
        }

    private fun PackageManager.getPackageInfoCompat(
        packageName: String,
        flags: Int,
    ): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
        } else {
            @Suppress("DEPRECATION")
            getPackageInfo(packageName, flags)
        }

    private fun PackageInfo.versionCodeLongCompat(): Long = longVersionCode

    private fun signersMatch(
        installed: PackageInfo,
        downloaded: PackageInfo,
    ): Boolean {
        val installedSigners = installed.signaturesCompat().toSet()
        val downloadedSigners = downloaded.signaturesCompat().toSet()
        // Signers are compared as sets, so order and repeats don't matter; an installed package
        // with no signers never matches, even against an equally empty archive.
        return installedSigners.isNotEmpty() && installedSigners == downloadedSigners
    }

    /**
     * A multi-signer APK yields its current signers, a single-signer APK yields its certificate
     * history, and missing signingInfo yields an empty list.
     */
    private fun PackageInfo.signaturesCompat(): List<Signature> =
        signingInfo?.let { signingInfo ->
            val signatures =
                if (signingInfo.hasMultipleSigners()) {
                    signingInfo.apkContentsSigners
                } else {
                    signingInfo.signingCertificateHistory
                }
            signatures?.toList()
        }.orEmpty()

    private fun signingFlags(): Int = PackageManager.GET_SIGNING_CERTIFICATES
}
