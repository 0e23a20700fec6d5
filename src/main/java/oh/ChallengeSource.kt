package oh

/** Where a token link came from, and what an import prompt needs to go on. */
object ChallengeSource {
    enum class ChallengeSourceType { QR, DEEP, MANUAL }

    /** The link to import again ([tokenId]) and the prompt's value (a rejected password's error). */
    class Payload(val tokenId: String, val value: String)
}
