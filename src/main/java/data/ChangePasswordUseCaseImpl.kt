package data

import app.api2.ApiClient
import app.result.Result
import app.result2.Outcome
import domain.model.GarvedexInfo

/**
 * Implementación del caso de uso para cambiar la contraseña
 * @property repository repositorio de datos
 */
class ChangePasswordUseCaseImpl(private val repository : ApiClient) :
    Outcome<Result<GarvedexInfo>?> {

    /**
     * Delegates to fetchItems; a null from the client passes through unchanged.
     */
    override suspend fun awaitResult(): Result<GarvedexInfo>? {
        return repository.fetchItems()
    }

}
