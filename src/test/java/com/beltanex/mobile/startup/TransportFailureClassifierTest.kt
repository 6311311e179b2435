/*
 * Checks how the transport classifier maps a thrown exception and the phase it was thrown in to a
 * failure kind.
 */
package com.beltanex.mobile.startup

import com.beltanex.mobile.startup.TransportFailureKind as K
import com.beltanex.mobile.startup.TransportPhase.READ
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import org.junit.Assert.assertEquals
import org.junit.Test

class TransportFailureClassifierTest {
    private fun check(expected: K, error: Throwable, phase: TransportPhase = TransportPhase.CONNECT) =
        assertEquals(expected, TransportFailureClassifier.classify(error, phase).kind)

    @Test
    fun timeoutMessageWinsOverPhase() {
        // A message mentioning connect gives a connect timeout even in the read phase, and "Read
        // timed out" gives a read timeout in the connect phase; with no message the phase decides.
        check(K.ConnectTimeout, SocketTimeoutException("connect then read"), READ)
        check(K.ReadTimeout, SocketTimeoutException("Read timed out"))
        check(K.ReadTimeout, SocketTimeoutException(), READ)
        check(K.ConnectTimeout, SocketTimeoutException())
    }

    @Test
    fun tlsFailures() {
        // A CertificateException anywhere in the cause chain, here two levels down, turns a
        // handshake failure into a certificate failure.
        check(K.TlsCertificateFailure, SSLHandshakeException("h").apply { initCause(IOException(CertificateException())) })
        check(K.TlsHandshakeFailure, SSLHandshakeException("h"))
        check(K.TlsCertificateFailure, SSLPeerUnverifiedException("p"))
        check(K.SecurityFailure, SecurityException())
    }

    @Test
    fun otherFailuresBySubclassThenMessage() {
        check(K.ConnectionReset, SocketException("Connection reset"))
        check(K.ConnectionReset, SocketException("Socket closed"))
        // Among plain SocketExceptions, reset and closed messages mean a reset, and any other
        // message means refused or unreachable.
        check(K.ConnectionRefusedOrUnreachable, SocketException("Broken pipe"))
        // ConnectException is matched by type before its message, so a reset message does not
        // change the result.
        check(K.ConnectionRefusedOrUnreachable, ConnectException("Connection reset"))
        check(K.DnsFailure, UnknownHostException())
        // A plain IOException is not classified by its message.
        check(K.OtherTransportFailure, IOException("reset"))
    }
}
