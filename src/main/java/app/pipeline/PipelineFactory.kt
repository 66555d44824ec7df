/*
 * Java sees createPipeline as PipelineFactory.createPipeline, which passes subject, context and
 * interceptors on to Pipeline.
 */
@file:JvmName("PipelineFactory")

package app.pipeline

fun <TSubject : Any, TContext : Any> createPipeline(
    context: TContext,
    interceptors: List<suspend PipelineScope<TSubject, TContext>.(TSubject) -> Unit>,
    subject: TSubject
): Processor<TSubject> {
    return Pipeline(subject, context, interceptors)
}
