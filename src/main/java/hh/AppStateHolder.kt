package hh

/** The app's process-wide state: the status of the token import dialogs (0: none open). */
class AppStateHolder private constructor() {
    @Volatile
    private var status = 0

    fun setStatus(status: Int) {
        this.status = status
    }

    companion object {
        private val INSTANCE = AppStateHolder()

        fun instance() = INSTANCE
    }
}
