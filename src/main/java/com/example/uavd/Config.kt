package com.example.uavd

/**
 * Server addresses. The defaults are the production ones; a run on this machine points each of
 * them at the local stand-in server before the app starts.
 */
object Config {
    @JvmField var API_URL = "https://app.example"
    @JvmField var PUSH_API_URL = "https://alerts-backend.example"
    @JvmField var WS_URL = "wss://app.example/ws"
    @JvmField var PHOTON_URL = "https://photon.komoot.io"
    @JvmField var IP_URL = "https://ipapi.co"
}
