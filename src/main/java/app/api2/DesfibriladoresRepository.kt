/*
 * Repository that hands the DesfibriladorDA fetch straight to the injected RenviRoApi and returns
 * its Result unchanged.
 */
package app.api2

import app.result.Result
import renviro.RenviRoApi
import domain.model.DesfibriladorDA

class DesfibriladoresRepository(private val api: RenviRoApi) {
    suspend fun fetchItems(): Result<DesfibriladorDA> {
        return api.getDesfibriladores()
    }
}
