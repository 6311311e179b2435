/*
 * Pairs a classified failure kind with the simple class name of the exception that caused it. The
 * retry hint and the support code are both derived from kind alone. exceptionClass is carried
 * along unchanged.
 */
package com.beltanex.mobile.startup

data class TransportFailure(
    val kind: TransportFailureKind,
    val exceptionClass: String,
) {
    /**
     * Five kinds count as transient: DNS failure, connect timeout, read timeout, refused or
     * unreachable, and reset. NetworkUnavailable, the TLS and security kinds, and
     * OtherTransportFailure return false.
     */
    fun isTransient(): Boolean =
        kind in
            setOf(
                TransportFailureKind.DnsFailure,
                TransportFailureKind.ConnectTimeout,
                TransportFailureKind.ReadTimeout,
                TransportFailureKind.ConnectionRefusedOrUnreachable,
                TransportFailureKind.ConnectionReset,
            )

    val supportCode: SupportErrorCode
        get() =
            when (kind) {
                // Because the interface is sealed, this when has no else branch, so a new kind
                // fails to compile until it is mapped here.
                TransportFailureKind.NetworkUnavailable -> SupportErrorCode.INTRANET_UNAVAILABLE
                TransportFailureKind.DnsFailure -> SupportErrorCode.DNS_FAILURE
                TransportFailureKind.ConnectTimeout -> SupportErrorCode.CONNECT_TIMEOUT
                TransportFailureKind.ReadTimeout -> SupportErrorCode.READ_TIMEOUT
                TransportFailureKind.ConnectionRefusedOrUnreachable ->
                    SupportErrorCode.CONNECTION_REFUSED_OR_UNREACHABLE
                TransportFailureKind.ConnectionReset -> SupportErrorCode.CONNECTION_RESET
                // Three kinds share one support code, so support staff cannot tell these three
                // apart; kind still can.
                TransportFailureKind.TlsCertificateFailure,
                TransportFailureKind.TlsHandshakeFailure,
                TransportFailureKind.SecurityFailure,
                -> SupportErrorCode.TLS_OR_CERTIFICATE_FAILURE
                TransportFailureKind.OtherTransportFailure -> SupportErrorCode.OTHER_TRANSPORT_FAILURE
            }
}
