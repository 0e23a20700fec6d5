package model

/**
 * One entry of the token home: an authenticator's OTP token with the code on show. [tokenId] is
 * the authenticator's unique id; [expirationDate] 0 means the token never expires.
 */
class Token(
    val tokenId: String,
    var nickname: String,
    val serialNumber: String,
    val email: String?,
    val isAuthAccount: Boolean,
    val isAuthRegistered: Boolean,
    var isActive: Boolean,
    val isOtpProtected: Boolean,
    val expirationDate: Long,
    /** Seconds each code stays current. */
    val interval: Int
) {
    val internalId get() = tokenId
    val tokenName get() = nickname
    val tokenType get() = if (isAuthAccount) "account" else "token"
    val isPinEnabled get() = isOtpProtected

    var otp = ""
    var otpCode: String
        get() = otp
        set(value) {
            otp = value
        }

    /** When the code on show stops being current (epoch milliseconds). */
    var otpExpiry = 0L

    /** The token needs its own PIN for a code. */
    var isPinRequired = false
    var isLinked = false
    var isRestricted = false
    var isCopyAllowed = true

    /** The account has threats or an operating-system update to show. */
    var hasThreatDetails = false
    var hasOsUpdate = false

    /** The PIN was entered for this token's protected code. */
    var isAuthenticated = false
    var isPinPending = false
    var authState = 0

    val isCodeVisible get() = isActive && !isPinRequired && (!isOtpProtected || isAuthenticated)
    val needsRefresh get() = otp.isEmpty() || System.currentTimeMillis() >= otpExpiry

    fun secondsLeft() = ((otpExpiry - System.currentTimeMillis() + 999) / 1000).coerceAtLeast(0)
}
