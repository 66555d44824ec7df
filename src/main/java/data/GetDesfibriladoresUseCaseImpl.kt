package data

import app.api2.DesfibriladoresRepository
import app.result.Result
import app.result2.Outcome
import domain.model.DesfibriladorDA

/**
 * Implementación del caso de uso que obtiene los desfibriladores
 * @property repository repositorio de datos
 */
class GetDesfibriladoresUseCaseImpl(private val repository : DesfibriladoresRepository) :
    Outcome<DesfibriladorDA> {

    /**
     * Delegates to fetchItems; its result passes through unchanged.
     */
    override suspend fun awaitResult(): Result<DesfibriladorDA> {
        return repository.fetchItems()
    }

}
