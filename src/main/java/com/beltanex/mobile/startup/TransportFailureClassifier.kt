/*
 * Turns a Throwable from a network call into a TransportFailure by testing its type in a fixed
 * order, first match wins. Message text decides between variants for timeouts and plain socket
 * errors. The phase argument matters only for a timeout whose message names neither connect nor
 * read. NetworkUnavailable is never produced here.
 */
package com.beltanex.mobile.startup

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

object TransportFailureClassifier {
    fun classify(
        error: Throwable,
        phase: TransportPhase = TransportPhase.CONNECT,
    ): TransportFailure {
        // A null message becomes empty, so every contains check is false and the later branch
        // runs.
        val message = error.message.orEmpty()
        val kind =
            when {
                error is UnknownHostException -> TransportFailureKind.DnsFailure
                error is SocketTimeoutException ->
                    when {
                        // "connect" is tested before "read", so a message naming both gives
                        // ConnectTimeout. For example, "Read timed out" gives ReadTimeout, and a
                        // null message gives ReadTimeout only when phase is READ.
                        message.contains("connect", ignoreCase = true) ->
                            TransportFailureKind.ConnectTimeout
                        message.contains("read", ignoreCase = true) ->
                            TransportFailureKind.ReadTimeout
                        phase == TransportPhase.READ -> TransportFailureKind.ReadTimeout
                        else -> TransportFailureKind.ConnectTimeout
                    }
                // ConnectException and NoRouteToHostException are SocketException subclasses, so
                // they must be matched before the SocketException branch below.
                error is NoRouteToHostException || error is ConnectException ->
                    TransportFailureKind.ConnectionRefusedOrUnreachable
                error is SSLPeerUnverifiedException -> TransportFailureKind.TlsCertificateFailure
                error is SSLHandshakeException ->
                    if (containsCause<CertificateException>(error)) {
                        TransportFailureKind.TlsCertificateFailure
                    } else {
                        TransportFailureKind.TlsHandshakeFailure
                    }
                error is SecurityException -> TransportFailureKind.SecurityFailure
                error is SocketException ->
                    when {
                        // For example, "Connection reset" or "Socket closed" gives
                        // ConnectionReset, while "Network is unreachable" falls to refused or
                        // unreachable.
                        message.contains("reset", ignoreCase = true) ||
                            message.contains("closed", ignoreCase = true) ->
                            TransportFailureKind.ConnectionReset
                        else -> TransportFailureKind.ConnectionRefusedOrUnreachable
                    }
                else -> TransportFailureKind.OtherTransportFailure
            }

        return TransportFailure(
            kind = kind,
            exceptionClass = error::class.java.simpleName,
        )
    }

    private inline fun <reified T : Throwable> containsCause(error: Throwable): Boolean {
        // The loop starts at the error itself and follows cause links until it reaches null.
        var cursor: Throwable? = error
        while (cursor != null) {
            if (cursor is T) return true
            cursor = cursor.cause
        }
        return false
    }
}
