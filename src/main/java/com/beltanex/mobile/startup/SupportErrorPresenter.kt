/*
 * Turns a support error code into a SupportPresentation that holds a Persian title, a user message
 * and the code itself, and for some codes turns retry off. present is the single entry point. It
 * first derives an optional HTTP status from the code's number, then picks a presentation by
 * matching the enum constant. Constants with no branch of their own get wording chosen by that
 * status, and a message passed in by the caller is applied last. The object holds no state, so
 * calls are independent and need no order.
 */
package com.beltanex.mobile.startup

object SupportErrorPresenter {

    /**
     * overrideMessage replaces the default message text. A null or blank value keeps the built-in
     * text, except in the three branches that read it with the elvis operator, where any non-null
     * value is used as it stands.
     */
    fun present(code: SupportErrorCode, overrideMessage: String? = null): SupportPresentation {
        // The status is computed for every code but is only consulted in the fallback at the end
        // of the when. For example, a code of 120404 gives 404 and 150503 gives 503, while 120050
        // or any value outside both ranges gives null.
        val httpStatus = statusFromDynamicCode(code)
        // Branches are checked top to bottom, so a constant listed explicitly never reaches the
        // status-based fallback, even if its number lies in one of the dynamic ranges.
        val presentation = when (code) {
            // retryAllowed is set to false here, as in the disabled, update-required and
            // invalid-APK branches; every branch that does not name it takes the constructor's
            // default.
            SupportErrorCode.INVALID_LOCAL_CONFIG -> SupportPresentation(
                "خطای پیکربندی",
                "پیکربندی برنامه معتبر نیست.",
                code, retryAllowed = false,
            )
            SupportErrorCode.VPN_OR_PROXY -> SupportPresentation(
                "فیلترشکن فعال است",
                "برای استفاده از سامانه نمونه، فیلترشکن را خاموش کنید و دوباره تلاش کنید.",
                code,
            )
            SupportErrorCode.INTRANET_UNAVAILABLE -> SupportPresentation(
                "اتصال اینترنت برقرار نیست",
                "اینترنت همراه یا Wi-Fi دستگاه را روشن کنید و دوباره تلاش کنید.",
                code,
            )
            SupportErrorCode.NETWORK_NOT_VALIDATED -> SupportPresentation(
                "دسترسی به اینترنت تأیید نشد",
                "اتصال شبکه برقرار است، اما دسترسی به اینترنت کامل نیست. صفحه ورود Wi-Fi یا تنظیمات شبکه را بررسی کنید.",
                code,
            )
            SupportErrorCode.DNS_FAILURE -> SupportPresentation(
                "دسترسی به سامانه ممکن نشد",
                "نشانی سامانه پیدا نشد. اتصال اینترنت را بررسی کنید و چند لحظه بعد دوباره تلاش کنید.",
                code,
            )
            // Both timeout kinds share one presentation, so the text on screen cannot tell them
            // apart; only the code field records which one occurred.
            SupportErrorCode.CONNECT_TIMEOUT,
            SupportErrorCode.READ_TIMEOUT -> SupportPresentation(
                "پاسخ سامانه با تأخیر روبه‌رو شد",
                "اتصال اینترنت را بررسی کنید و دوباره تلاش کنید.",
                code,
            )
            SupportErrorCode.TLS_OR_CERTIFICATE_FAILURE -> SupportPresentation(
                "ارتباط امن با سامانه برقرار نشد",
                "تاریخ و ساعت دستگاه را بررسی کنید. اگر مشکل ادامه داشت، کد پشتیبانی را اعلام کنید.",
                code,
            )
            SupportErrorCode.APP_PARAMS_MALFORMED_JSON,
            SupportErrorCode.APP_PARAMS_INVALID_CONTRACT -> SupportPresentation(
                "پاسخ سامانه قابل استفاده نیست",
                "سامانه پاسخ معتبری برای برنامه ارسال نکرد. لطفاً کد پشتیبانی را به واحد پشتیبانی اعلام کنید.",
                code,
            )
            // Four transport-level failures collapse into the same generic connection wording that
            // the final fallback also uses.
            SupportErrorCode.CONNECTION_REFUSED_OR_UNREACHABLE,
            SupportErrorCode.CONNECTION_RESET,
            SupportErrorCode.OTHER_TRANSPORT_FAILURE,
            SupportErrorCode.APP_PARAMS_TRANSPORT -> SupportPresentation(
                "ارتباط با سامانه برقرار نیست",
                "اتصال اینترنت را بررسی کنید و دوباره تلاش کنید.",
                code,
            )
            // Here overrideMessage is read directly, so a caller-supplied text replaces the
            // default. The final copy step excludes this code and the two disabled codes, so the
            // override is applied only once.
            SupportErrorCode.BELTANEX_UNAVAILABLE -> SupportPresentation(
                "سامانه در دسترس نیست",
                overrideMessage ?: "ارتباط با سامانه برقرار نیست. لطفاً چند دقیقه دیگر دوباره تلاش کنید.",
                code,
            )
            // APP_DISABLED and SERVICE_DISABLED also take the override and both disallow retry.
            SupportErrorCode.APP_DISABLED -> SupportPresentation(
                "برنامه غیرفعال است",
                overrideMessage ?: "نسخه فعلی برنامه غیرفعال شده است. برای ادامه از نسخه وب سامانه استفاده کنید.",
                code, retryAllowed = false,
            )
            SupportErrorCode.SERVICE_DISABLED -> SupportPresentation(
                "سرویس غیرفعال است",
                overrideMessage ?: "سرویس سامانه موقتاً غیرفعال است.",
                code, retryAllowed = false,
            )
            SupportErrorCode.UPDATE_REQUIRED -> SupportPresentation(
                "به‌روزرسانی الزامی",
                "برای ادامه، برنامه را به‌روزرسانی کنید.",
                code, retryAllowed = false,
            )
            SupportErrorCode.NO_VALID_UPDATE_SOURCE -> SupportPresentation(
                "به‌روزرسانی در دسترس نیست",
                "منبع معتبری برای به‌روزرسانی اندروید در دسترس نیست.",
                code,
            )
            SupportErrorCode.DIRECT_APK_DOWNLOAD_FAILED -> SupportPresentation(
                "دانلود ناموفق بود",
                "دانلود فایل نصب ناموفق بود.",
                code,
            )
            SupportErrorCode.APK_VALIDATION_FAILED -> SupportPresentation(
                "فایل نصب معتبر نیست",
                "فایل نصب دانلودشده معتبر نیست.",
                code, retryAllowed = false,
            )
            SupportErrorCode.PACKAGE_INSTALLER_UNAVAILABLE -> SupportPresentation(
                "نصب‌کننده در دسترس نیست",
                "باز کردن نصب‌کننده اندروید ممکن نشد.",
                code,
            )
            // This generic WebView SSL failure and the specific SSL constants below produce
            // identical text. The specific ones are matched by set membership in a single branch.
            SupportErrorCode.WEBVIEW_SSL_VALIDATION_FAILED -> SupportPresentation(
                "ارتباط امن با سامانه برقرار نشد",
                "تاریخ و ساعت دستگاه را بررسی کنید. اگر مشکل ادامه داشت، کد پشتیبانی را اعلام کنید.",
                code,
            )
            in setOf(
                SupportErrorCode.WEBVIEW_SSL_NOT_YET_VALID,
                SupportErrorCode.WEBVIEW_SSL_EXPIRED,
                SupportErrorCode.WEBVIEW_SSL_HOSTNAME_MISMATCH,
                SupportErrorCode.WEBVIEW_SSL_UNTRUSTED,
                SupportErrorCode.WEBVIEW_SSL_DATE_INVALID,
                SupportErrorCode.WEBVIEW_SSL_OTHER_INVALID,
            ) -> SupportPresentation(
                "ارتباط امن با سامانه برقرار نشد",
                "تاریخ و ساعت دستگاه را بررسی کنید. اگر مشکل ادامه داشت، کد پشتیبانی را اعلام کنید.",
                code,
            )
            SupportErrorCode.WEBVIEW_RENDERER_STOPPED -> SupportPresentation(
                "نمایش صفحه متوقف شد",
                "نمایش صفحه با مشکل روبه‌رو شد. لطفاً دوباره تلاش کنید.",
                code,
            )
            // The WebView DNS, timeout and connection branches reuse the exact wording of the
            // matching network-level branches above, so a page-load failure and a startup failure
            // look alike to the user.
            SupportErrorCode.WEBVIEW_DNS_FAILURE -> SupportPresentation(
                "دسترسی به سامانه ممکن نشد",
                "نشانی سامانه پیدا نشد. اتصال اینترنت را بررسی کنید و چند لحظه بعد دوباره تلاش کنید.",
                code,
            )
            SupportErrorCode.WEBVIEW_TIMEOUT -> SupportPresentation(
                "پاسخ سامانه با تأخیر روبه‌رو شد",
                "اتصال اینترنت را بررسی کنید و دوباره تلاش کنید.",
                code,
            )
            SupportErrorCode.WEBVIEW_CONNECTION_FAILURE -> SupportPresentation(
                "ارتباط با سامانه برقرار نیست",
                "اتصال اینترنت را بررسی کنید و دوباره تلاش کنید.",
                code,
            )
            SupportErrorCode.WEBVIEW_MAIN_FRAME_LOAD_FAILED -> SupportPresentation(
                "بارگذاری صفحه ناموفق بود",
                "صفحه اصلی سامانه بارگذاری نشد. اتصال اینترنت را بررسی کنید و دوباره تلاش کنید.",
                code,
            )
            else -> when {
                // This is reached only by constants with no explicit branch. A null status fails
                // every test here and ends in the generic message. For example, a dynamic code
                // 150403 yields 403 and the access-denied wording.
                httpStatus in setOf(401, 403) -> SupportPresentation(
                    "دسترسی برنامه مجاز نیست",
                    "برنامه اجازه دسترسی به سرویس سامانه را ندارد. لطفاً کد پشتیبانی را به واحد پشتیبانی اعلام کنید.",
                    code,
                )
                httpStatus == 404 -> SupportPresentation(
                    "سرویس برنامه پیدا نشد",
                    "سرویس موردنیاز برنامه روی سامانه در دسترس نیست. لطفاً کد پشتیبانی را به واحد پشتیبانی اعلام کنید.",
                    code,
                )
                // Only these four server statuses count as temporary unavailability; 501 or 505,
                // for example, fall through to the generic connection message.
                httpStatus in setOf(500, 502, 503, 504) -> SupportPresentation(
                    "سامانه موقتاً در دسترس نیست",
                    "سامانه در حال حاضر قادر به پاسخ‌گویی نیست. لطفاً چند دقیقه دیگر دوباره تلاش کنید.",
                    code,
                )
                else -> SupportPresentation(
                    "ارتباط با سامانه برقرار نیست",
                    "اتصال اینترنت را بررسی کنید و دوباره تلاش کنید.",
                    code,
                )
            }
        }
        // A non-blank override replaces the message for every code except the three that already
        // read it above. The copy keeps the chosen title, code and retry flag. For example,
        // present(DNS_FAILURE, "x") keeps the DNS title and shows "x" as the message.
        return if (!overrideMessage.isNullOrBlank() &&
            code !in setOf(SupportErrorCode.BELTANEX_UNAVAILABLE, SupportErrorCode.APP_DISABLED, SupportErrorCode.SERVICE_DISABLED)
        ) presentation.copy(citizenMessage = overrideMessage) else presentation
    }

    // Dynamic codes carry an HTTP status as an offset from 120000 or 150000.
    private fun statusFromDynamicCode(code: SupportErrorCode): Int? =
        when (code.code) {
            in 120_100..120_599 -> code.code - 120_000
            in 150_100..150_599 -> code.code - 150_000
            else -> null
        }
}
