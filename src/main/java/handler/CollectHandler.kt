package handler

/** Receives each value that a collected Flow emits. */
fun interface CollectHandler {
    suspend fun handle(value: Any?)
}
