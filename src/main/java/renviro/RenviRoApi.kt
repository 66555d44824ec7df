/*
 * Fetches the defibrillator GeoJSON over Ktor and decodes it into DesfibriladorDA, returning
 * either outcome as a Result.
 */
package renviro

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import kotlinx.serialization.json.Json
import domain.model.DesfibriladorDA
import app.result.Result

class RenviRoApi {

    companion object {
        /**
         * The emt.server system property replaces the default host when set, and /recursos is
         * appended in both cases.
         */
        private var baseUrl = (System.getProperty("emt.server") ?: "http://renviro.malaga.eu") + "/recursos"
    }

    private val httpClient = HttpClient()

    suspend fun getDesfibriladores(): Result<DesfibriladorDA> =
            try {
                val json = httpClient.get<String>("$baseUrl//urbanismoEInfraestructura/equipamientos/da_desfibriladores-4326.geojson")
                // Non-strict parsing lets the GeoJSON carry fields that DesfibriladorDA does not
                // declare.
                Result.Success(Json { isLenient = true; ignoreUnknownKeys = true }.decodeFromString(DesfibriladorDA.serializer(), json))
            } catch (e : Exception) {
                // Any exception, from the request or the decoding, becomes a Failure rather than
                // reaching the caller.
                Result.Failure(e)
            }
}
