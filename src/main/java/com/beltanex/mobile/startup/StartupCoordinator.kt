/*
 * Decides the app's startup state by passing through a series of gates in order: a VPN check, a
 * wait for network readiness, fetching app params from the health URL with retries, and then
 * judging the parsed params. All waits draw on one time budget held by StartupDeadline against a
 * monotonic clock, so each step's timeout is the lesser of its configured value and what is left
 * of that budget. When retries end on a transport failure, the failure is classified, sometimes by
 * probing the intranet check URL, to tell a server outage apart from a missing intranet
 * connection. Each call to run starts a fresh budget.
 */
package com.beltanex.mobile.startup

import android.os.SystemClock
import com.beltanex.mobile.config.AppConfig
import com.google.gson.JsonParseException
import java.net.URI
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * runId only tags log lines, while the injected clock and delay let time be controlled from
 * outside.
 */
internal class StartupCoordinator(
    private val config: AppConfig,
    private val vpnDetector: VpnDetector,
    private val networkReadinessChecker: NetworkReadinessChecker,
    private val appParamsClient: AppParamsClient,
    private val intranetAccessChecker: IntranetAccessChecker,
    private val currentVersionCode: Long,
    private val applicationId: String,
    private val runId: Long = 0,
    private val monotonicClock: MonotonicClock = MonotonicClock { SystemClock.elapsedRealtime() },
    private val startupDelay: StartupDelay = DefaultStartupDelay,
) {
    suspend fun run(): StartupState {
        // The budget starts before the VPN check, so every later step counts against the same
        // total.
        val deadline = StartupDeadline(monotonicClock.nowMs(), config.startupRetryMaxTotalDurationMs.toLong())
        if (vpnDetector.isActive()) {
            return StartupState.VpnBlocked
        }

        // The wait is capped by the remaining budget, e.g. a 5000 ms setting with 3000 ms left
        // waits 3000 ms, and with no budget left the checker is not called and the network counts
        // as Unavailable.
        val readyTimeoutMs = minOf(config.startupNetworkReadyTimeoutMs.toLong(), deadline.remainingMs()).toInt()
        val readiness: NetworkReadinessResult = if (readyTimeoutMs > 0) {
            networkReadinessChecker.awaitReady(readyTimeoutMs)
        } else {
            NetworkReadinessResult.Unavailable
        }
        // Unavailable ends startup at once, while NotValidated continues and is recalled later
        // when a transport failure is classified.
        when (readiness) {
            NetworkReadinessResult.Ready -> log("network_ready", "elapsedMs=${deadline.elapsedMs()}")
            NetworkReadinessResult.NotValidated -> log("network_not_validated_continuing", "elapsedMs=${deadline.elapsedMs()}")
            NetworkReadinessResult.Unavailable -> return StartupState.Blocked(SupportErrorCode.INTRANET_UNAVAILABLE)
        }

        val healthUrl = config.resolveAgainstBase(config.healthCheckUrl)
        // The host is only used in log lines, so a URL that cannot be parsed gives an empty string
        // rather than an exception.
        val host = runCatching { URI(healthUrl).host.orEmpty() }.getOrDefault("")
        var lastTransportFailure: TransportFailure? = null
        // return@repeat skips only the current attempt, so once the budget is spent each remaining
        // attempt just logs budget_exhausted and control falls through to the final
        // classification.
        repeat(config.startupMaxAttempts) { zeroBasedAttempt ->
            val attempt = zeroBasedAttempt + 1
            val timeoutMs = minOf(config.healthCheckTimeoutMs.toLong(), deadline.remainingMs())
            if (timeoutMs <= 0L) {
                log("budget_exhausted", "attempt=$attempt host=$host elapsedMs=${deadline.elapsedMs()}")
                return@repeat
            }
            val effectiveTimeoutMs = timeoutMs.toInt().coerceAtLeast(1)
            log("app_params_attempt", "attempt=$attempt host=$host timeoutMs=$effectiveTimeoutMs remainingMs=${deadline.remainingMs()}")
            // A successful response ends the loop whatever its body holds, since handleSuccess
            // decides the state from there.
            when (val result = appParamsWithDeadline(healthUrl, effectiveTimeoutMs)) {
                is AppParamsHttpResult.Success -> return handleSuccess(result.body, deadline)
                is AppParamsHttpResult.HttpFailure -> {
                    // An HTTP failure is retried only when it is transient, an attempt is left and
                    // budget remains; otherwise its own support code blocks startup.
                    val shouldRetry = result.isTransient && hasAnotherAttempt(attempt) && deadline.remainingMs() > 0L
                    log("app_params_http", "attempt=$attempt host=$host status=${result.statusCode} elapsedMs=${deadline.elapsedMs()} retry=$shouldRetry")
                    if (!shouldRetry) return StartupState.Blocked(result.supportCode)
                    if (!delayWithinBudget(retryDelay(attempt), deadline)) {
                        // The failure passed here comes from an earlier attempt and may be null,
                        // which classification turns into a generic transport failure.
                        return classifyTransportFailure(lastTransportFailure, readiness, deadline)
                    }
                }
                is AppParamsHttpResult.TransportFailureResult -> {
                    val failure = result.failure
                    // Kept so that a later HTTP failure or the loop's end can still classify using
                    // the most recent transport failure.
                    lastTransportFailure = failure
                    val shouldRetry = failure.isTransient() && hasAnotherAttempt(attempt) && deadline.remainingMs() > 0L
                    log("app_params_transport", "attempt=$attempt host=$host kind=${failure.kind} exception=${failure.exceptionClass} elapsedMs=${deadline.elapsedMs()} retry=$shouldRetry")
                    if (!shouldRetry) return classifyTransportFailure(failure, readiness, deadline)
                    if (!delayWithinBudget(retryDelay(attempt), deadline)) {
                        return classifyTransportFailure(failure, readiness, deadline)
                    }
                }
            }
        }
        return classifyTransportFailure(lastTransportFailure, readiness, deadline)
    }

    // A timeout of the whole request is reported as a read timeout transport failure.
    private suspend fun appParamsWithDeadline(url: String, timeoutMs: Int): AppParamsHttpResult =
        try {
            // withTimeout enforces the deadline even if the client does not honour its own timeout
            // argument.
            withTimeout(timeoutMs.toLong()) { appParamsClient.get(url, timeoutMs) }
        } catch (_: TimeoutCancellationException) {
            AppParamsHttpResult.TransportFailureResult(
                TransportFailure(TransportFailureKind.ReadTimeout, "TimeoutCancellationException")
            )
        }

    // Turns a response body into a state through three layers: JSON parsing, contract validation
    // and the evaluator's decision, which maps one to one onto a StartupState.
    private fun handleSuccess(body: String, deadline: StartupDeadline): StartupState {
        val response = try {
            AppParamsParser.parse(body)
        } catch (_: JsonParseException) {
            return StartupState.Blocked(SupportErrorCode.APP_PARAMS_MALFORMED_JSON)
        }
        val params = when (val validation = AppParamsValidator.validate(response)) {
            is AppParamsValidationResult.Invalid -> return StartupState.Blocked(SupportErrorCode.APP_PARAMS_INVALID_CONTRACT)
            is AppParamsValidationResult.Valid -> validation.params
        }
        return when (val decision = AppParamsEvaluator.evaluate(params, currentVersionCode, config, applicationId)) {
            StartupDecision.Continue -> {
                log("startup_ready", "elapsedMs=${deadline.elapsedMs()}")
                StartupState.Ready
            }
            is StartupDecision.Blocked -> StartupState.Blocked(decision.code, decision.message)
            is StartupDecision.AppDisabled -> StartupState.AppDisabled(decision.message)
            is StartupDecision.ServiceDisabled -> StartupState.ServiceDisabled(decision.message)
            is StartupDecision.UpdateRequired -> StartupState.UpdateRequired(decision.sources)
        }
    }

    // Checks run in a fixed order: TLS and security failures keep their own code first, then an
    // unvalidated network, then a missing intranet URL, then the budget, and only then the
    // intranet probe.
    private suspend fun classifyTransportFailure(
        lastFailure: TransportFailure?,
        initialReadiness: NetworkReadinessResult,
        deadline: StartupDeadline,
    ): StartupState {
        // Null arrives when no transport failure was seen, such as when only HTTP failures
        // occurred or the budget ran out before any attempt.
        val failure = lastFailure ?: TransportFailure(TransportFailureKind.OtherTransportFailure, "Unavailable")
        if (failure.kind in setOf(
                TransportFailureKind.TlsCertificateFailure,
                TransportFailureKind.TlsHandshakeFailure,
                TransportFailureKind.SecurityFailure,
            )
        ) {
            return StartupState.Blocked(failure.supportCode)
        }
        if (initialReadiness == NetworkReadinessResult.NotValidated) {
            return StartupState.Blocked(SupportErrorCode.NETWORK_NOT_VALIDATED)
        }
        if (config.intranetAccessCheckUrl.isBlank()) {
            return StartupState.Blocked(failure.supportCode)
        }
        val checkTimeoutMs = minOf(config.intranetAccessCheckTimeoutMs.toLong(), deadline.remainingMs()).toInt()
        if (checkTimeoutMs <= 0) {
            log("budget_exhausted_before_intranet", "elapsedMs=${deadline.elapsedMs()}")
            return StartupState.Blocked(failure.supportCode)
        }
        val host = URI(config.intranetAccessCheckUrl).host
        log("intranet_check", "host=${host.orEmpty()} timeoutMs=$checkTimeoutMs")
        return when (intranetWithDeadline(config.intranetAccessCheckUrl, checkTimeoutMs)) {
            IntranetAccessResult.Available -> {
                log("intranet_result", "available=true")
                // The intranet answers but app params could not be fetched, so the server is
                // reported unavailable with the configured message.
                StartupState.Blocked(SupportErrorCode.BELTANEX_UNAVAILABLE, config.serverUnavailableMessage)
            }
            IntranetAccessResult.Unavailable -> {
                log("intranet_result", "available=false")
                StartupState.Blocked(SupportErrorCode.INTRANET_UNAVAILABLE)
            }
        }
    }

    // A timed out intranet check counts as the intranet being unavailable.
    private suspend fun intranetWithDeadline(url: String, timeoutMs: Int): IntranetAccessResult =
        try {
            withTimeout(timeoutMs.toLong()) { intranetAccessChecker.check(url, timeoutMs) }
        } catch (_: TimeoutCancellationException) {
            IntranetAccessResult.Unavailable
        }

    // attempt is one-based, so with three allowed attempts only attempts 1 and 2 may retry.
    private fun hasAnotherAttempt(attempt: Int): Boolean = attempt < config.startupMaxAttempts

    // With an initial delay of 500 ms, the wait after attempt 1 is 500 ms and after every later
    // attempt 1500 ms, so the delay does not keep growing.
    private fun retryDelay(attempt: Int): Long = if (attempt <= 1) {
        config.startupRetryInitialDelayMs.toLong()
    } else {
        config.startupRetryInitialDelayMs * 3L
    }

    // Returns false when no budget is left before or after the wait, telling the caller to stop
    // retrying, e.g. a requested 1500 ms with 1000 ms left waits 1000 ms, then finds 0 ms and
    // returns false.
    private suspend fun delayWithinBudget(requestedDelayMs: Long, deadline: StartupDeadline): Boolean {
        val delayMs = minOf(requestedDelayMs, deadline.remainingMs()).coerceAtLeast(0L)
        if (delayMs <= 0L) return false
        startupDelay.delayMs(delayMs)
        return deadline.remainingMs() > 0L
    }

    private fun log(event: String, detail: String) {
        BeltanexStartupLogger.debug(event, "runId=$runId $detail")
    }

    // Declared inner so it reads the coordinator's clock, and both values are clamped so they are
    // never negative.
    private inner class StartupDeadline(
        private val startedAtMs: Long,
        private val maxDurationMs: Long,
    ) {
        fun elapsedMs(): Long = (monotonicClock.nowMs() - startedAtMs).coerceAtLeast(0L)
        /**
         * Zero means the budget is exhausted, which the callers test with <= 0 checks.
         */
        fun remainingMs(): Long = (maxDurationMs - elapsedMs()).coerceAtLeast(0L)
    }
}
