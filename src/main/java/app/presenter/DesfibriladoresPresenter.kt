/*
 * Loads defibrillators through the use case on the presenter's coroutine scope and turns each
 * returned feature into a Desfibrilador for the view. Features whose ownership is "EMT" are parsed
 * from their description text into bus entries of type 1. All other features map field by field to
 * type 0. The view gets showLoading before the launch, then either the list or the error, and
 * hideLoading comes last in both cases.
 */
package app.presenter

import app.dispatch.dispatcher
import app.result2.Outcome
import data.GetDesfibriladoresUseCaseImpl
import domain.model.Desfibrilador
import domain.model.Features
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.launch

class DesfibriladoresPresenter(
    private val getDesfibriladoresUseCase: GetDesfibriladoresUseCaseImpl,
    private val view: DesfibriladoresView? = null,
    coroutineContext: CoroutineContext = dispatcher
) : BasePresenter(coroutineContext) {

    private fun toViewModel(source: Features): Desfibrilador {

        var aux = source.properties.description

        // Each value is the text after its marker, up to the next period. For "Bus 12. Matrícula:
        // 345. Línea: 7." this gives bus "12", matricula "345" and linea " 7"; the leading space
        // stays because the "Línea:" marker has no space after it. If a marker is absent,
        // substringAfter returns the whole description.
        val bus = aux.substringAfter("Bus ").substringBefore('.')
        val matricula = aux.substringAfter("Matrícula: ").substringBefore('.')
        val linea = aux.substringAfter("Línea:").substringBefore('.')
        // lon is taken from the first coordinate and lat from the last. An empty coordinate list
        // throws here, which loadDesfibriladores reports through showError.
        var feature = Desfibrilador(
            id = bus,
            titulo = aux.substringAfter("Actualizado el "),
            subtitulo = linea,
            secundario = matricula,
            type = 1,
            phone = source.properties.contactPhone,
            lon = source.geometry.coordinates.first().toFloat(),
            lat = source.geometry.coordinates.last().toFloat(),
            numBus = bus,
            distancia = null
        )


        return feature
    }

    fun loadDesfibriladores() {
        view?.showLoading(this)

        scope.launch {
            try {
                // getOrThrow rethrows a failed outcome, so load failures reach the same catch as
                // mapping errors.
                val result = Outcome.OutcomeUtil.awaitOutcome(getDesfibriladoresUseCase).getOrThrow()
                var defibrillators = ArrayList<Desfibrilador>()
                result.features.forEach { feature ->
                    when (feature.properties.ownership) {
                        "EMT" -> {
                            defibrillators.add(toViewModel(feature))
                        }
                        else -> {
                            var desfibrilador = Desfibrilador(
                                id = feature.properties.identifier ?: "0",
                                titulo = feature.properties.name,
                                secundario = feature.properties.address,
                                subtitulo = feature.properties.description,
                                type = 0,
                                phone = feature.properties.contactPhone,
                                lon = feature.geometry.coordinates.first().toFloat(),
                                lat = feature.geometry.coordinates.last().toFloat(),
                                numBus = null,
                                distancia = null
                            )
                            defibrillators.add(desfibrilador)
                        }
                    }
                }
                val finalList = defibrillators
                view?.showDesfibriladores(this@DesfibriladoresPresenter, finalList)
            } catch (exception: Throwable) {
                view?.showError(this@DesfibriladoresPresenter, exception)
            } finally {
                // Runs after both success and failure, so the loading indicator is always cleared.
                view?.hideLoading(this@DesfibriladoresPresenter)
            }
        }
    }
}
