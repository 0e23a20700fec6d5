package views

/** The PIN flows the token menu starts. */
object PinFlow {
    enum class Action { RESET_PIN }
}
