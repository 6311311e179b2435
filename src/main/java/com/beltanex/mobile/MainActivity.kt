/*
 * Runs a single activity that shows either a WebView or a native blocking panel, choosing between
 * them through the startupState field. A fresh launch loads a local splash asset and starts a
 * coroutine of startup checks, run by runStartupChecksBody; the internal show methods and
 * ifCurrent are reachable from it, and ifCurrent drops results whose run id has been superseded.
 * After startup, main-frame, SSL and renderer failures from the WebView client move the state to
 * RuntimeBlocked. retryRuntimeFailure then diagnoses connectivity, loads a recovery target and
 * returns to Ready only once that page commits. The VPN monitor, back handling, saved-state
 * persistence and the direct APK updater all read or write the same startupState, so each
 * transition sets it before the panel is redrawn.
 */
package com.beltanex.mobile

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.beltanex.mobile.config.AppConfig
import com.beltanex.mobile.config.ConfigLoader
import com.beltanex.mobile.startup.AndroidNetworkReadinessChecker
import com.beltanex.mobile.startup.AndroidVpnDetector
import com.beltanex.mobile.startup.AppParamsClient
import com.beltanex.mobile.startup.BeltanexStartupLogger
import com.beltanex.mobile.startup.DirectApkUpdateCoordinator
import com.beltanex.mobile.startup.HtmlSplashVisibilityGate
import com.beltanex.mobile.startup.IntranetAccessChecker
import com.beltanex.mobile.startup.MarketStoreUrls
import com.beltanex.mobile.startup.RuntimeConnectivityDiagnosis
import com.beltanex.mobile.startup.RuntimeRecoveryCoordinator
import com.beltanex.mobile.startup.RuntimeRecoveryNavigationTracker
import com.beltanex.mobile.startup.RuntimeRecoveryState
import com.beltanex.mobile.startup.RuntimeRecoveryStateRestorer
import com.beltanex.mobile.startup.StartupCoordinator
import com.beltanex.mobile.startup.StartupRunGate
import com.beltanex.mobile.startup.StartupState
import com.beltanex.mobile.startup.SupportErrorCode
import com.beltanex.mobile.startup.SupportErrorPresenter
import com.beltanex.mobile.startup.SupportPresentation
import com.beltanex.mobile.startup.UpdateSource
import com.beltanex.mobile.startup.VpnMonitor
import com.beltanex.mobile.webview.BackAction
import com.beltanex.mobile.webview.BackActionResolver
import com.beltanex.mobile.webview.BeltanexWebChromeClient
import com.beltanex.mobile.webview.BeltanexWebViewClient
import com.beltanex.mobile.webview.DownloadHandler
import com.beltanex.mobile.webview.ExternalIntentHandler
import com.beltanex.mobile.webview.FileChooserCoordinator
import com.beltanex.mobile.webview.GeolocationPermissionCoordinator
import com.beltanex.mobile.webview.NativeSplashHistoryCleaner
import com.beltanex.mobile.webview.SafeInternalUrlPolicy
import com.beltanex.mobile.webview.UrlAction
import com.beltanex.mobile.webview.UrlPolicy
import com.beltanex.mobile.webview.WebViewConfigurator
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    /**
     * Stays uninitialized when ConfigLoader throws: onCreate then returns early, and every later
     * lateinit, such as vpnMonitor and directApkUpdate, is also never set. This is why the
     * lifecycle methods check isInitialized.
     */
    internal lateinit var config: AppConfig
    private lateinit var webView: WebView
    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var blockingPanel: View
    private lateinit var blockingTitle: TextView
    private lateinit var blockingMessage: TextView
    private lateinit var supportCode: TextView
    private lateinit var primaryAction: Button
    private lateinit var secondaryAction: Button
    private lateinit var tertiaryAction: Button
    private lateinit var quaternaryAction: Button
    private lateinit var webClient: BeltanexWebViewClient
    private lateinit var vpnMonitor: VpnMonitor
    private lateinit var directApkUpdate: DirectApkUpdateCoordinator
    private lateinit var fileChooser: FileChooserCoordinator
    private lateinit var geolocation: GeolocationPermissionCoordinator

    private var startupJob: Job? = null
    private var runtimeRecoveryJob: Job? = null
    /**
     * Drives both the UI and saved state. Blocking transitions set it before calling showBlock, so
     * back handling and onSaveInstanceState see the blocked state.
     */
    private var startupState: StartupState = StartupState.Splash
    /**
     * True only between loading the remote splash and loadMainUrl. While it is set, a page finish,
     * a main-frame failure or the timeout each move on to the main URL, and the first of them to
     * run clears it.
     */
    private var remoteSplashPending = false
    /**
     * The logical URL of the last committed page that passed the safe-internal check. It is the
     * fallback target for runtime recovery, and while it is null a VPN detection is treated as a
     * startup block.
     */
    private var lastGoodInternalUrl: String? = null
    /**
     * elapsedRealtime of the last back press that showed the exit hint. At 0 no such press has
     * happened yet.
     */
    private var backPressedAt = 0L

    /**
     * Separate gates give startup runs and runtime recovery runs their own id sequences, so
     * starting one does not make the other's pending result look stale.
     */
    private val startupRunGate = StartupRunGate()
    private val runtimeRecoveryRunGate = StartupRunGate()
    private val runtimeRecoveryNavigationTracker = RuntimeRecoveryNavigationTracker()
    private val nativeSplashHistoryCleaner = NativeSplashHistoryCleaner()
    internal val htmlSplashVisibilityGate = HtmlSplashVisibilityGate()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, as the androidx splash screen API expects.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        bindViews()
        applyWindowInsets()
        // A config that fails to load leaves only an Exit button, and nothing below this point is
        // set up.
        config = try {
            ConfigLoader(this).load()
        } catch (_: Exception) {
            showBlock(
                presentation = SupportErrorPresenter.present(SupportErrorCode.INVALID_LOCAL_CONFIG),
                getString(R.string.exit) to ::finish,
            )
            return
        }
        // The trailing lambda handles update failures with a block whose first button reruns the
        // whole startup check.
        directApkUpdate = DirectApkUpdateCoordinator(
            this,
            ::showDirectApkDownloading,
            ::showInstallPermissionRequired,
        ) { code ->
            showBlock(
                SupportErrorPresenter.present(code),
                getString(R.string.retry_update) to ::runStartupChecks,
                getString(R.string.exit) to ::finish,
            )
        }
        fileChooser = FileChooserCoordinator(this)
        geolocation = GeolocationPermissionCoordinator(this, config)
        setupWebView()
        setupBackHandling()

        // WebView.restoreState returns null when nothing could be restored. The saved startup
        // state is reused only if the page history came back as well; otherwise the app starts
        // over from the local splash.
        val restored = savedInstanceState?.let(webView::restoreState)
        if (savedInstanceState != null && restored != null) {
            startupState = restoredState(savedInstanceState)
            restoreBlockingUi()
        } else {
            loadLocalAsset(config.splash.localAsset)
            runStartupChecks()
        }
        // Created after the first checks have been launched; the monitor itself starts only in
        // onStart.
        vpnMonitor = VpnMonitor(this, AndroidVpnDetector(this)) { vpnActive ->
            if (vpnActive) {
                // Stops any running startup check and recovery load before choosing between a
                // startup block and a runtime block.
                startupJob?.cancel()
                cancelRuntimeRecoveryNavigation(stopWebView = true)
                val failingUrl = webView.url
                // With no good page ever committed and no safe internal page showing, this is
                // still startup: Retry on that block reruns the full checks. Otherwise the failing
                // URL is kept so runtime recovery can reopen it.
                if (lastGoodInternalUrl == null && !SafeInternalUrlPolicy.isSafeInternalPage(failingUrl, config)) {
                    showVpnBlocked()
                } else {
                    showRuntimePageFailure(
                        code = SupportErrorCode.VPN_OR_PROXY,
                        failingUrl = failingUrl,
                        connectivityDiagnosed = true,
                    )
                }
            } else {
                // When the VPN goes away, only the flow the VPN interrupted is resumed; other
                // states are left alone.
                when (startupState) {
                    StartupState.VpnBlocked -> runStartupChecks()
                    is StartupState.RuntimeBlocked, is StartupState.RuntimeRecovering -> retryRuntimeFailure()
                    else -> Unit
                }
            }
        }
    }

    private fun bindViews() {
        webView = findViewById(R.id.webView)
        refresh = findViewById(R.id.swipeRefreshLayout)
        blockingPanel = findViewById(R.id.blockingPanel)
        blockingTitle = findViewById(R.id.blockingTitle)
        blockingMessage = findViewById(R.id.blockingMessage)
        supportCode = findViewById(R.id.supportCode)
        primaryAction = findViewById(R.id.primaryAction)
        secondaryAction = findViewById(R.id.secondaryAction)
        tertiaryAction = findViewById(R.id.tertiaryAction)
        quaternaryAction = findViewById(R.id.quaternaryAction)
    }

    private fun applyWindowInsets() {
        // Edge-to-edge drawing puts content under the system bars, so the root gets the top and
        // bottom bar heights as padding and keeps its own left and right padding.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootContainer)) { view, compat ->
            val insets = compat.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(view.paddingLeft, insets.top, view.paddingRight, insets.bottom)
            compat
        }
    }

    private fun setupWebView() {
        val externalIntentHandler = ExternalIntentHandler(this)
        webClient = BeltanexWebViewClient(
            config = config,
            externalIntents = externalIntentHandler,
            onRetry = {
                if (isRuntimeRecoveryState()) retryRuntimeFailure() else runStartupChecks()
            },
            onPageStartedCallback = { url -> runtimeRecoveryNavigationTracker.markStarted(startupState, url) },
            onPageFinishedCallback = { pageUrl ->
                refresh.isRefreshing = false
                handleLocalSplashFinished(pageUrl)
                if (remoteSplashPending) {
                    // The remote splash finished loading, so the main URL follows straight away
                    // instead of waiting for the timeout.
                    loadMainUrl()
                }
            },
            onPageCommitVisibleCallback = { pageUrl ->
                handlePageCommitVisible(pageUrl)
            },
            onMainFrameFailed = { code, failingUrl ->
                refresh.isRefreshing = false
                if (remoteSplashPending) {
                    // A remote splash that fails to load is skipped rather than reported as an
                    // error.
                    loadMainUrl()
                } else {
                    handleRuntimeMainFrameFailure(code, failingUrl)
                }
            },
            onSslFailed = { code, failingUrl ->
                refresh.isRefreshing = false
                handleRuntimeSslFailure(code, failingUrl)
            },
            onRendererGone = {
                refresh.isRefreshing = false
                cancelRuntimeRecoveryNavigation(stopWebView = false)
                showRuntimePageFailure(
                    code = SupportErrorCode.WEBVIEW_RENDERER_STOPPED,
                    failingUrl = webView.url,
                    connectivityDiagnosed = false,
                )
            },
        )
        val chromeClient = BeltanexWebChromeClient(
            config = config,
            fileChooser = fileChooser,
            geolocation = geolocation,
            routePopup = { url ->
                when (val action = UrlPolicy.decide(url, config)) {
                    // Popup requests go through the same UrlPolicy as normal navigation; internal
                    // ones load in this WebView instead of a new window.
                    UrlAction.LoadInternal -> webView.loadUrl(url)
                    is UrlAction.OpenExternal -> externalIntentHandler.open(action.url)
                    UrlAction.Retry -> if (isRuntimeRecoveryState()) retryRuntimeFailure() else runStartupChecks()
                    // Blocked popup URLs are dropped silently.
                    UrlAction.Block -> Unit
                }
            },
        )
        WebViewConfigurator(config).configure(
            webView = webView,
            client = webClient,
            chromeClient = chromeClient,
            downloads = DownloadHandler(this),
        )
        refresh.isEnabled = config.behavior.pullToRefreshEnabled
        // Refresh starts only when the WebView cannot scroll further up, so a pull inside a
        // scrolled page scrolls the page instead of reloading it.
        refresh.setOnChildScrollUpCallback { _, _ -> webView.canScrollVertically(-1) }
        refresh.setOnRefreshListener { webView.reload() }
    }

    internal fun runStartupChecks() {
        // Takes the new run id first, so any result still arriving from an earlier run fails
        // ifCurrent.
        val runId = startupRunGate.nextRunId()
        // Both flags must be read before startupState is overwritten with Checking below.
        val preservingVpnBlock = startupState is StartupState.VpnBlocked
        val preservingRuntimeRecovery = startupState is StartupState.RuntimeRecovering
        startupJob?.cancel()
        // The WebView is stopped only when a recovery load is actually in flight.
        cancelRuntimeRecoveryNavigation(stopWebView = preservingRuntimeRecovery)
        remoteSplashPending = false
        // A VPN block keeps its panel on screen during the recheck, and its buttons are cleared
        // just below so Retry cannot be pressed twice.
        if (!preservingVpnBlock) hideBlock()
        startupState = StartupState.Checking
        configureButton(primaryAction, null)
        configureButton(secondaryAction, null)
        configureButton(tertiaryAction, null)
        configureButton(quaternaryAction, null)

        // A new coordinator with new detectors is built for every run, so no result is shared
        // between runs.
        val coordinator = StartupCoordinator(
            config = config,
            vpnDetector = AndroidVpnDetector(this),
            networkReadinessChecker = AndroidNetworkReadinessChecker(this),
            appParamsClient = AppParamsClient(),
            intranetAccessChecker = IntranetAccessChecker(),
            currentVersionCode = BuildConfig.VERSION_CODE.toLong(),
            applicationId = BuildConfig.APPLICATION_ID,
            runId = runId,
        )
        // Launched in lifecycleScope, so the job is cancelled together with the activity.
        startupJob = lifecycleScope.launch {
            runStartupChecksBody(coordinator, this@MainActivity, runId)
        }
    }

    /**
     * Whichever comes first, the page finish, a main-frame failure or the timeout, calls
     * loadMainUrl, which clears remoteSplashPending so the others do nothing. Example: timeout
     * 3000 ms and the splash finishes at 1200 ms, so the main URL loads at 1200 ms and the check
     * at 3000 ms finds the flag false.
     */
    internal fun showRemoteSplashOrMain() {
        val splash = config.splash
        if (splash.useRemoteWhenDomainIsReachable && splash.remoteUrl.isNotBlank()) {
            remoteSplashPending = true
            webView.loadUrl(config.resolveAgainstBase(splash.remoteUrl))
            webView.postDelayed({
                if (remoteSplashPending) loadMainUrl()
            }, splash.remoteLoadTimeoutMs.toLong())
        } else {
            loadMainUrl()
        }
    }

    private fun loadMainUrl() {
        remoteSplashPending = false
        startupState = StartupState.Ready
        hideBlock()
        // Marks the next server page commit as the point to clear history, so Back does not return
        // to splash entries.
        nativeSplashHistoryCleaner.markPending()
        webView.loadUrl(config.baseUrl)
    }

    private fun handlePageCommitVisible(rawUrl: String) {
        // A local splash commit only updates the splash gate and affects neither history nor
        // recovery.
        if (htmlSplashVisibilityGate.markVisibleIfLocalSplash(rawUrl, config)) return
        val logicalUrl = SafeInternalUrlPolicy.logicalPageUrl(rawUrl)
        if (SafeInternalUrlPolicy.isSafeInternalPage(logicalUrl, config)) {
            lastGoodInternalUrl = logicalUrl
        }
        // Runs on every commit, and the cleaner decides whether a clear is still pending.
        clearNativeHistoryAfterFirstServerPage(rawUrl)
        // Recovery ends, and the state becomes Ready, only when the committed page matches the
        // active recovery load, not when the load merely starts.
        if (runtimeRecoveryNavigationTracker.completeIfAllowed(startupState, rawUrl, config)) {
            runtimeRecoveryJob?.cancel()
            startupState = StartupState.Ready
            hideBlock()
            BeltanexStartupLogger.debug(
                "runtime_recovery_committed",
                "runId=${runtimeRecoveryRunGate.currentRunId} host=${Uri.parse(rawUrl)?.host.orEmpty()}",
            )
        }
    }

    /**
     * The splash may be marked visible here, after the current callback has returned, or from the
     * commit-visible callback.
     */
    private fun handleLocalSplashFinished(rawUrl: String) {
        if (!HtmlSplashVisibilityGate.isLocalSplashUrl(rawUrl, config)) return
        webView.post {
            htmlSplashVisibilityGate.markVisibleIfLocalSplash(rawUrl, config)
        }
    }

    private fun clearNativeHistoryAfterFirstServerPage(rawUrl: String) {
        if (!nativeSplashHistoryCleaner.shouldClearForCommittedUrl(rawUrl, config)) return
        webView.clearHistory()
        BeltanexStartupLogger.debug(
            "webview_history_cleared",
            "runId=${startupRunGate.currentRunId} host=${Uri.parse(rawUrl)?.host.orEmpty()}",
        )
    }

    internal fun showVpnBlocked() {
        startupState = StartupState.VpnBlocked
        showBlock(
            presentation = SupportErrorPresenter.present(SupportErrorCode.VPN_OR_PROXY),
            getString(R.string.retry) to ::runStartupChecks,
            getString(R.string.exit) to ::finish,
        )
    }

    /**
     * Retry reruns the full startup checks, unlike the runtime block, whose Retry goes to
     * retryRuntimeFailure.
     */
    internal fun showBlockedState(state: StartupState.Blocked) {
        startupState = state
        showBlock(
            presentation = SupportErrorPresenter.present(state.code, state.message),
            getString(R.string.retry) to ::runStartupChecks,
            getString(R.string.exit) to ::finish,
        )
    }

    private fun showRuntimeBlockedState(state: StartupState.RuntimeBlocked) {
        startupState = state
        showBlock(
            presentation = SupportErrorPresenter.present(state.recovery.code),
            getString(R.string.retry) to ::retryRuntimeFailure,
            getString(R.string.exit) to ::finish,
        )
    }

    /**
     * The browser button opens the base URL externally and then closes the app.
     */
    internal fun showAppDisabled(message: String) {
        startupState = StartupState.AppDisabled(message)
        showBlock(
            presentation = SupportErrorPresenter.present(SupportErrorCode.APP_DISABLED, message),
            getString(R.string.open_browser) to {
                ExternalIntentHandler(this).open(config.baseUrl)
                finish()
            },
            getString(R.string.exit) to ::finish,
        )
    }

    /**
     * No retry here: Exit is the only action offered.
     */
    internal fun showServiceDisabled(message: String) {
        startupState = StartupState.ServiceDisabled(message)
        showBlock(
            presentation = SupportErrorPresenter.present(SupportErrorCode.SERVICE_DISABLED, message),
            getString(R.string.exit) to ::finish,
        )
    }

    /**
     * Builds one button per source in list order, then Exit. showBlock has only four buttons, so
     * extra actions are dropped. Example: two markets and one direct APK fill three buttons and
     * Exit takes the fourth; four sources would push Exit off.
     */
    internal fun showUpdateRequired(sources: List<UpdateSource>) {
        startupState = StartupState.UpdateRequired(sources)
        val actions = sources.map { source ->
            when (source) {
                is UpdateSource.Market -> source.kind.label to { openMarket(source) }

                is UpdateSource.DirectApk -> getString(R.string.direct_download) to {
                    directApkUpdate.start(source.url)
                }
            }
        } + (getString(R.string.exit) to ::finish)
        showBlock(
            presentation = SupportErrorPresenter.present(SupportErrorCode.UPDATE_REQUIRED),
            *actions.toTypedArray(),
        )
    }

    private fun openMarket(source: UpdateSource.Market) {
        // Tries the store app by package first; if it is missing or refuses, opens the browser
        // fallback URL.
        val packaged = Intent(Intent.ACTION_VIEW, Uri.parse(source.url)).setPackage(source.kind.packageName)
        if (startExternalActivity(packaged)) return
        ExternalIntentHandler(this).open(MarketStoreUrls.browserFallbackUrl(source, BuildConfig.APPLICATION_ID))
    }

    /**
     * Reports whether the intent started, so callers can fall back when no app handles it or the
     * launch is denied.
     */
    private fun startExternalActivity(intent: Intent): Boolean =
        try {
            startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }

    /**
     * Leaves startupState as it was and only redraws the panel.
     */
    internal fun showInstallPermissionRequired() {
        showBlock(
            presentation = SupportPresentation(
                title = "دسترسی نصب به‌روزرسانی",
                citizenMessage = "برای نصب به‌روزرسانی، لازم است دسترسی نصب برنامه از این منبع را فعال کنید.",
                supportCode = SupportErrorCode.UPDATE_REQUIRED,
                retryAllowed = false,
            ),
            "دادن دسترسی نصب" to directApkUpdate::requestInstallPermission,
            getString(R.string.exit) to ::finish,
        )
    }

    /**
     * Reuses the UPDATE_REQUIRED presentation with a progress message and offers only Exit while
     * the download runs.
     */
    internal fun showDirectApkDownloading() {
        showBlock(
            presentation = SupportErrorPresenter.present(SupportErrorCode.UPDATE_REQUIRED).copy(
                citizenMessage = "در حال دانلود به‌روزرسانی...",
            ),
            getString(R.string.exit) to ::finish,
        )
    }

    private fun handleRuntimeMainFrameFailure(code: SupportErrorCode, failingUrl: String?) {
        // During recovery, failures from loads other than the active recovery load are ignored,
        // because cancelled navigations can still report late.
        val recovering = startupState as? StartupState.RuntimeRecovering
        if (recovering != null) {
            if (!runtimeRecoveryNavigationTracker.isActiveNavigationFailure(
                    startupState = recovering,
                    callbackUrl = failingUrl,
                    config = config,
                )
            ) {
                return
            }
            cancelRuntimeRecoveryNavigation(stopWebView = true)
            // A failure of the recovery load itself is shown directly, without diagnosing again.
            showRuntimePageFailure(code, failingUrl)
            return
        }
        cancelRuntimeRecoveryNavigation(stopWebView = true)
        showRuntimeChecking()
        // Only transport-type codes are worth a connectivity diagnosis; any other code is shown at
        // once.
        if (code.isRuntimeTransportCode()) {
            diagnoseRuntimeFailure(code, failingUrl)
        } else {
            showRuntimePageFailure(code, failingUrl)
        }
    }

    /**
     * SSL failures always stop loading and are never diagnosed; a stale failure during recovery is
     * still ignored.
     */
    private fun handleRuntimeSslFailure(code: SupportErrorCode, failingUrl: String?) {
        val recovering = startupState as? StartupState.RuntimeRecovering
        if (recovering != null) {
            if (!runtimeRecoveryNavigationTracker.isActiveNavigationFailure(
                    startupState = recovering,
                    callbackUrl = failingUrl,
                    config = config,
                )
            ) {
                return
            }
            cancelRuntimeRecoveryNavigation(stopWebView = true)
        } else {
            cancelRuntimeRecoveryNavigation(stopWebView = true)
        }
        showRuntimePageFailure(code, failingUrl)
    }

    private fun diagnoseRuntimeFailure(originalCode: SupportErrorCode, failingUrl: String?) {
        // A new id, and the previous job cancelled, make this the only diagnosis whose result can
        // be shown.
        val runId = runtimeRecoveryRunGate.nextRunId()
        runtimeRecoveryJob?.cancel()
        runtimeRecoveryJob = lifecycleScope.launch {
            val diagnosis = runtimeRecoveryCoordinator().classifyTransportFailure(originalCode)
            // Checked after the suspending call, since a retry or another failure may have started
            // a newer run in the meantime.
            if (!runtimeRecoveryRunGate.isCurrent(runId)) return@launch
            when (diagnosis) {
                // A healthy network means the page itself failed, so the original code is shown; a
                // blocked diagnosis replaces it with the diagnosed code. Both keep the original
                // code for reference.
                RuntimeConnectivityDiagnosis.Healthy -> showRuntimePageFailure(
                    code = originalCode,
                    failingUrl = failingUrl,
                    originalWebViewFailureCode = originalCode,
                    connectivityDiagnosed = true,
                    generation = runId,
                )
                is RuntimeConnectivityDiagnosis.Blocked -> showRuntimePageFailure(
                    code = diagnosis.code,
                    failingUrl = failingUrl,
                    originalWebViewFailureCode = originalCode,
                    connectivityDiagnosed = true,
                    generation = runId,
                )
            }
        }
    }

    private fun showRuntimePageFailure(
        code: SupportErrorCode,
        failingUrl: String?,
        originalWebViewFailureCode: SupportErrorCode? = code,
        connectivityDiagnosed: Boolean = false,
        generation: Long = runtimeRecoveryRunGate.currentRunId,
    ) {
        // Keeps the failed URL only when its logical form is a safe internal page; otherwise it is
        // null and recovery falls back to the last good URL.
        val safeFailedUrl = SafeInternalUrlPolicy.logicalPageUrl(failingUrl)
            .takeIf { SafeInternalUrlPolicy.isSafeInternalPage(it, config) }
        showRuntimeBlockedState(
            StartupState.RuntimeBlocked(
                RuntimeRecoveryState(
                    code = code,
                    failedUrl = safeFailedUrl,
                    lastGoodUrl = lastGoodInternalUrl,
                    originalWebViewFailureCode = originalWebViewFailureCode,
                    connectivityDiagnosed = connectivityDiagnosed,
                    generation = generation,
                ),
            ),
        )
    }

    internal fun retryRuntimeFailure() {
        // A retry while a recovery load is running is ignored, which prevents two loads at once.
        if (startupState is StartupState.RuntimeRecovering) return
        // Outside a runtime failure there is nothing to recover, so the full startup checks run
        // instead.
        val current = currentRuntimeRecoveryState() ?: run {
            runStartupChecks()
            return
        }
        val runId = runtimeRecoveryRunGate.nextRunId()
        runtimeRecoveryJob?.cancel()
        // Invalidating the tracker makes callbacks from any earlier navigation fail to match the
        // coming load.
        runtimeRecoveryNavigationTracker.invalidate()
        showRuntimeChecking(current.code)
        runtimeRecoveryJob = lifecycleScope.launch {
            val diagnosis = runtimeRecoveryCoordinator().diagnoseConnectivity()
            if (diagnosis == RuntimeConnectivityDiagnosis.Healthy) {
                // The run is checked only after the suspending diagnosis, so a superseded retry
                // neither loads nor redraws.
                if (!runtimeRecoveryRunGate.isCurrent(runId)) return@launch
                val target = SafeInternalUrlPolicy.recoveryTarget(
                    failedUrl = current.failedUrl,
                    lastGoodUrl = current.lastGoodUrl ?: lastGoodInternalUrl,
                    config = config,
                )
                // When begin returns null, no load is issued.
                val pending = runtimeRecoveryNavigationTracker.begin(
                    generation = runId,
                    requestedUrl = target,
                    startupState = startupState,
                ) ?: return@launch
                // Set before loadUrl, so the page-started callback already sees the recovering
                // state and its target.
                startupState = StartupState.RuntimeRecovering(
                    generation = runId,
                    requestedUrl = target,
                    recovery = current.copy(
                        connectivityDiagnosed = true,
                        generation = runId,
                    ),
                )
                webView.loadUrl(pending.loadUrl)
            } else if (diagnosis is RuntimeConnectivityDiagnosis.Blocked) {
                if (!runtimeRecoveryRunGate.isCurrent(runId)) return@launch
                showRuntimeBlockedState(
                    StartupState.RuntimeBlocked(
                        current.copy(
                            code = diagnosis.code,
                            connectivityDiagnosed = true,
                            generation = runId,
                        ),
                    ),
                )
            }
        }
    }

    /**
     * Both runtime states carry the same recovery data; every other state has none.
     */
    private fun currentRuntimeRecoveryState(): RuntimeRecoveryState? = when (val state = startupState) {
        is StartupState.RuntimeBlocked -> state.recovery
        is StartupState.RuntimeRecovering -> state.recovery
        else -> null
    }

    private fun isRuntimeRecoveryState(): Boolean =
        startupState is StartupState.RuntimeBlocked || startupState is StartupState.RuntimeRecovering

    /**
     * Turns an in-flight RuntimeRecovering back into RuntimeBlocked with the same recovery data,
     * so a later retry is allowed again, since retryRuntimeFailure ignores the recovering state.
     */
    private fun cancelRuntimeRecoveryNavigation(stopWebView: Boolean) {
        if (stopWebView && ::webView.isInitialized) {
            webView.stopLoading()
            webView.visibility = View.INVISIBLE
        }
        runtimeRecoveryJob?.cancel()
        runtimeRecoveryNavigationTracker.invalidate()
        val recovering = startupState as? StartupState.RuntimeRecovering
        if (recovering != null) {
            startupState = StartupState.RuntimeBlocked(recovering.recovery)
        }
    }

    /**
     * Shows a waiting panel with Exit as the only action and leaves startupState unchanged. The
     * support code appears only when a previous code is passed, as on a retry.
     */
    private fun showRuntimeChecking(currentCode: SupportErrorCode? = null) {
        webView.stopLoading()
        webView.visibility = View.INVISIBLE
        refresh.isRefreshing = false
        blockingPanel.visibility = View.VISIBLE
        blockingTitle.text = "در حال بررسی اتصال"
        blockingMessage.text = "لطفاً چند لحظه صبر کنید."
        if (currentCode == null) {
            supportCode.visibility = View.GONE
        } else {
            supportCode.text = getString(R.string.support_code_format, currentCode.code)
            supportCode.visibility = View.VISIBLE
        }
        configureButton(primaryAction, null)
        configureButton(secondaryAction, getString(R.string.exit) to ::finish)
        configureButton(tertiaryAction, null)
        configureButton(quaternaryAction, null)
    }

    /**
     * A new coordinator with new detectors is built for each diagnosis.
     */
    private fun runtimeRecoveryCoordinator(): RuntimeRecoveryCoordinator =
        RuntimeRecoveryCoordinator(
            config = config,
            vpnDetector = AndroidVpnDetector(this),
            networkReadinessChecker = AndroidNetworkReadinessChecker(this),
            appParamsClient = AppParamsClient(),
        )

    /**
     * A new set is built on each call; membership compares code and category.
     */
    private fun SupportErrorCode.isRuntimeTransportCode(): Boolean =
        this in setOf(
            SupportErrorCode.WEBVIEW_DNS_FAILURE,
            SupportErrorCode.WEBVIEW_TIMEOUT,
            SupportErrorCode.WEBVIEW_CONNECTION_FAILURE,
            SupportErrorCode.WEBVIEW_MAIN_FRAME_LOAD_FAILED,
        )

    private fun loadLocalAsset(assetName: String) {
        // The gate is reset before each local splash load, so visibility is tracked again for this
        // load.
        htmlSplashVisibilityGate.reset()
        webView.loadUrl("file:///android_asset/$assetName")
    }

    private fun showBlock(
        presentation: SupportPresentation,
        vararg actions: Pair<String, () -> Unit>,
    ) {
        webView.visibility = View.INVISIBLE
        refresh.isRefreshing = false
        blockingPanel.visibility = View.VISIBLE
        blockingTitle.text = presentation.title
        blockingMessage.text = presentation.citizenMessage
        supportCode.text = getString(R.string.support_code_format, presentation.supportCode.code)
        supportCode.visibility = View.VISIBLE
        val buttons = listOf(primaryAction, secondaryAction, tertiaryAction, quaternaryAction)
        // Actions are matched by label text. Retry is dropped when retryAllowed is false and Exit
        // when exitAllowed is false, and any action whose label equals those strings is dropped
        // too, while other labels such as the retry-update text always stay.
        val allowedActions = actions.filter { action ->
            !(
                !presentation.retryAllowed && action.first == getString(R.string.retry) ||
                    !presentation.exitAllowed && action.first == getString(R.string.exit)
                )
        }
        // Remaining actions fill the buttons in order; unused buttons are hidden and actions past
        // the fourth are ignored.
        buttons.forEachIndexed { index, button -> configureButton(button, allowedActions.getOrNull(index)) }
    }

    /**
     * A null action hides the button and removes its listener, so a hidden button keeps no stale
     * handler.
     */
    private fun configureButton(button: Button, action: Pair<String, () -> Unit>?) {
        button.visibility = if (action == null) View.GONE else View.VISIBLE
        action?.let { (label, onClick) ->
            button.text = label
            button.setOnClickListener { onClick() }
        } ?: button.setOnClickListener(null)
    }

    /**
     * Leaves the buttons and startupState as they are; callers set the state themselves.
     */
    private fun hideBlock() {
        blockingPanel.visibility = View.GONE
        supportCode.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    private fun setupBackHandling() {
        // The callback is always enabled, so every back press goes through the resolver.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val action = BackActionResolver.resolve(
                        currentUrl = webView.url,
                        canGoBack = webView.canGoBack(),
                        isNativeBlockingState = isNativeBlockingState(),
                        config = config,
                    )
                    when (action) {
                        BackAction.ExitImmediately -> finish()
                        BackAction.GoBack -> webView.goBack()
                        BackAction.DoubleBackOrExit -> doubleBackOrFinish()
                    }
                }
            },
        )
    }

    /**
     * Splash, Checking and Ready do not count as blocking, so back presses in them may go back in
     * the WebView.
     */
    private fun isNativeBlockingState(): Boolean =
        startupState == StartupState.VpnBlocked ||
            startupState is StartupState.Blocked ||
            startupState is StartupState.RuntimeBlocked ||
            startupState is StartupState.RuntimeRecovering ||
            startupState is StartupState.AppDisabled ||
            startupState is StartupState.ServiceDisabled ||
            startupState is StartupState.UpdateRequired

    /**
     * Runs the block only for the current startup run; a stale run is logged and ignored.
     */
    internal fun ifCurrent(runId: Long, block: () -> Unit) {
        if (startupRunGate.isCurrent(runId)) {
            block()
        } else {
            BeltanexStartupLogger.debug(
                "stale_startup_result_ignored",
                "runId=$runId activeRunId=${startupRunGate.currentRunId}",
            )
        }
    }

    private fun doubleBackOrFinish() {
        // With double-back turned off, the first press exits.
        if (!config.behavior.doubleBackToExit) {
            finish()
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Exits when the previous hint press was under 2000 ms ago. Example: a press at 10000 ms
        // shows the hint, and one at 11500 ms exits; a press at 12500 ms instead shows the hint
        // again and restarts the window.
        if (now - backPressedAt < 2_000) {
            finish()
        } else {
            backPressedAt = now
            Toast.makeText(this, config.behavior.doubleBackMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Names must match those written in onSaveInstanceState. Only the name is saved for startup
     * blocks, so "blocked" gets a generic code, "update" loses its sources, and the disabled
     * states get default presenter text. "checking" comes back as checks that start over.
     */
    private fun restoredState(bundle: Bundle): StartupState =
        when (bundle.getString(STATE_KEY)) {
            "vpn" -> StartupState.VpnBlocked
            "checking" -> StartupState.Checking
            "blocked" -> StartupState.Blocked(SupportErrorCode.APP_PARAMS_TRANSPORT)
            "update" -> StartupState.UpdateRequired(emptyList())
            "runtime_blocked", "runtime_recovering" -> restoredRuntimeBlockedState(bundle)
            "app_disabled" -> StartupState.AppDisabled(
                SupportErrorPresenter.present(SupportErrorCode.APP_DISABLED).citizenMessage,
            )
            "service_disabled" -> StartupState.ServiceDisabled(
                SupportErrorPresenter.present(SupportErrorCode.SERVICE_DISABLED).citizenMessage,
            )
            else -> StartupState.Ready
        }

    /**
     * Disabled and update states rerun startup checks to fetch current server data; checks cut
     * short by the recreation start again from the local splash. The restored RuntimeRecovering
     * case is shown as blocked.
     */
    private fun restoreBlockingUi() {
        when (val state = startupState) {
            StartupState.VpnBlocked -> showVpnBlocked()
            StartupState.Checking -> {
                // Checks cut short by recreation restart from the local splash, as on a fresh
                // launch.
                loadLocalAsset(config.splash.localAsset)
                runStartupChecks()
            }
            is StartupState.Blocked -> showBlockedState(state)
            is StartupState.RuntimeBlocked -> showRuntimeBlockedState(state)
            is StartupState.RuntimeRecovering -> showRuntimeBlockedState(
                StartupState.RuntimeBlocked(state.recovery),
            )
            is StartupState.AppDisabled -> runStartupChecks()
            is StartupState.ServiceDisabled -> runStartupChecks()
            is StartupState.UpdateRequired -> runStartupChecks()
            else -> hideBlock()
        }
    }

    override fun onStart() {
        super.onStart()
        // The monitor exists only if onCreate got past config loading.
        if (::vpnMonitor.isInitialized) vpnMonitor.start()
    }

    override fun onResume() {
        super.onResume()
        // Gives the updater a chance to continue a pending install whenever the activity comes
        // back to the foreground.
        if (::directApkUpdate.isInitialized) directApkUpdate.resumePendingInstall()
    }

    override fun onStop() {
        // Stopped before super.onStop, so no VPN change is handled while the activity is stopped.
        if (::vpnMonitor.isInitialized) vpnMonitor.stop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // WebView state goes into the same bundle; onCreate treats a successful restore of it as
        // the sign that this saved state can be used.
        webView.saveState(outState)
        val stateName = when (startupState) {
            StartupState.VpnBlocked -> "vpn"
            // Also while the remote splash waits for the main URL, which is still Checking.
            StartupState.Splash, StartupState.Checking -> "checking"
            is StartupState.Blocked -> "blocked"
            is StartupState.RuntimeBlocked -> "runtime_blocked"
            is StartupState.RuntimeRecovering -> "runtime_recovering"
            is StartupState.AppDisabled -> "app_disabled"
            is StartupState.ServiceDisabled -> "service_disabled"
            is StartupState.UpdateRequired -> "update"
            else -> "ready"
        }
        outState.putString(STATE_KEY, stateName)
        // Adds recovery details only in the two runtime states. Generation and the connectivity
        // flag are not saved.
        persistRuntimeRecoveryState(outState)
        super.onSaveInstanceState(outState)
    }

    private fun persistRuntimeRecoveryState(outState: Bundle) {
        val recovery = currentRuntimeRecoveryState() ?: return
        outState.putInt(RUNTIME_CODE_KEY, recovery.code.code)
        outState.putString(RUNTIME_FAILED_URL_KEY, recovery.failedUrl)
        outState.putString(RUNTIME_LAST_GOOD_URL_KEY, recovery.lastGoodUrl)
        recovery.originalWebViewFailureCode?.let { outState.putInt(RUNTIME_ORIGINAL_CODE_KEY, it.code) }
    }

    private fun restoredRuntimeBlockedState(bundle: Bundle): StartupState.RuntimeBlocked {
        // A missing code falls back to APP_PARAMS_TRANSPORT.
        val codeValue = bundle.getInt(
            RUNTIME_CODE_KEY,
            SupportErrorCode.APP_PARAMS_TRANSPORT.code,
        )
        val failedUrl = bundle.getString(RUNTIME_FAILED_URL_KEY)
        val lastGoodUrl = bundle.getString(RUNTIME_LAST_GOOD_URL_KEY)
        // containsKey separates an absent original code from a stored value, since getInt alone
        // would return 0.
        val originalCode = if (bundle.containsKey(RUNTIME_ORIGINAL_CODE_KEY)) {
            bundle.getInt(RUNTIME_ORIGINAL_CODE_KEY)
        } else {
            null
        }
        val restored = RuntimeRecoveryStateRestorer.restore(
            codeValue = codeValue,
            failedUrl = failedUrl,
            lastGoodUrl = lastGoodUrl,
            originalWebViewFailureCodeValue = originalCode,
            generation = runtimeRecoveryRunGate.currentRunId,
            config = config,
        )
        // Restoring the last good URL here lets later failures use it as their recovery fallback.
        lastGoodInternalUrl = restored.lastGoodUrl
        return StartupState.RuntimeBlocked(restored)
    }

    override fun onDestroy() {
        // Jobs and any recovery load are stopped first, so neither can act on a WebView that is
        // being destroyed.
        startupJob?.cancel()
        cancelRuntimeRecoveryNavigation(stopWebView = true)
        if (::directApkUpdate.isInitialized) directApkUpdate.clear()
        if (::fileChooser.isInitialized) fileChooser.clear()
        if (::geolocation.isInitialized) geolocation.clear()
        if (::vpnMonitor.isInitialized) vpnMonitor.stop()
        webView.stopLoading()
        webView.webChromeClient = null
        // A plain WebViewClient replaces the app client, so no more page callbacks reach this
        // activity before destroy.
        webView.webViewClient = WebViewClient()
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Keys shared by onSaveInstanceState and the restore methods; changing one breaks restoring
     * from bundles saved under the old name.
     */
    companion object {
        private const val STATE_KEY = "startup_state"
        private const val RUNTIME_CODE_KEY = "runtime_code"
        private const val RUNTIME_FAILED_URL_KEY = "runtime_failed_url"
        private const val RUNTIME_LAST_GOOD_URL_KEY = "runtime_last_good_url"
        private const val RUNTIME_ORIGINAL_CODE_KEY = "runtime_original_code"
    }
}
