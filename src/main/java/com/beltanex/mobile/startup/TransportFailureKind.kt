package com.beltanex.mobile.startup

/**
 * A closed set of failure categories. Data objects give equality and a readable toString without
 * any state.
 */
sealed interface TransportFailureKind {
    data object NetworkUnavailable : TransportFailureKind

    data object DnsFailure : TransportFailureKind

    data object ConnectTimeout : TransportFailureKind

    data object ReadTimeout : TransportFailureKind

    data object ConnectionRefusedOrUnreachable : TransportFailureKind

    data object ConnectionReset : TransportFailureKind

    data object TlsCertificateFailure : TransportFailureKind

    data object TlsHandshakeFailure : TransportFailureKind

    data object SecurityFailure : TransportFailureKind

    data object OtherTransportFailure : TransportFailureKind
}
