package com.beltanex.mobile.startup

/**
 * Tells the classifier which step a timeout happened in when its message is silent.
 */
enum class TransportPhase {
    CONNECT,
    READ,
}
