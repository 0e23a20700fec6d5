package jh

/** A step's outcome: its [Success.data], or an error. */
sealed class ResultState<out T> {
    class Success<T>(val data: T) : ResultState<T>()

    object Error : ResultState<Nothing>()
}
