package es.beldevo.emt.util

import com.google.gson.GsonBuilder
import es.beldevo.emt.model.Aviso
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * The server sends a notice's dates either as epoch milliseconds or as "yyyy-MM-dd'T'HH:mm:ss'Z'"
 * text. The Gson below is built as EmtCoreClient builds it for its Retrofit client.
 */
class JsonDateDeserializerTest {

    private val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation()
        .registerTypeAdapter(Date::class.java, JsonDateDeserializer())
        .create()

    @Test
    fun readsBothDateFormsOfANotice() {
        // a phone in Madrid: the text form is still a UTC time
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"))
        try {
            val aviso = gson.fromJson(
                """{"id": 7, "titulo": "Obras", "fecha": 1700000000123, "fechaFinVigencia": "2024-03-01T10:15:30Z"}""",
                Aviso::class.java
            )

            assertEquals(7L, aviso.id)
            // Milliseconds are cut to whole seconds.
            assertEquals(Date(1700000000000L), aviso.fecha)
            val end = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { clear(); set(2024, Calendar.MARCH, 1, 10, 15, 30) }
            assertEquals(end.time, aviso.fechaFechaVigencia)
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
