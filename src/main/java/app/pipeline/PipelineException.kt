/*
 * Pipeline error extending Throwable directly, so catching Exception does not catch it.
 */
package app.pipeline

class PipelineException(message: String) : Throwable(message)
