package jh

/**
 * The outcome of a token import: its [code] (one of [CODES]) and what the next step needs as
 * [data]: a ChallengeSource.Payload for a prompt, the token name or link as a String, a
 * Pair(link, source) for an unreadable code, or null.
 */
class ServiceResult<T>(val data: T, val code: Int) {

    object CODES {
        fun registrationSuccess() = 0
        fun tokenUpdated() = 1
        fun activationCodeRequired() = 2
        fun invalidActivationCode() = 3
        fun passwordRequired() = 4
        fun untrustedCertificate() = 5
        fun serverNotReachable() = 6
        fun qrCodeError() = 7
        fun duplicatedToken() = 8
        fun registrationExpired() = 9
        fun deviceBindingError() = 10
        fun maxAuthCodeError() = 11
        fun genericError() = 12
        fun unknownError() = 13
        fun timeout() = 14
    }
}
