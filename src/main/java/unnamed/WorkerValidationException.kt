package unnamed

/** The management server refused the worker code. */
class WorkerValidationException : Exception("Код неверный")
