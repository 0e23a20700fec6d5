package nh

/** Start or stop answering FIDO requests over Bluetooth. */
enum class FidoBleAction { START, STOP }
