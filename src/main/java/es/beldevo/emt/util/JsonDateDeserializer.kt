package es.beldevo.emt.util

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class JsonDateDeserializer : JsonDeserializer<Date> {

    @Throws(JsonParseException::class)
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date? {
        var date: Date? = null
        val dateAsString = json.asJsonPrimitive.asString

        // An all-digit value of four or more digits is taken as milliseconds cut to whole seconds. For example,
        // "1700000000123" gives 1700000000000.
        if (Regex("\\d{4,}").matches(dateAsString)) {
            val dateAsMilliseconds = dateAsString.substring(0, dateAsString.length - 3).toLong()
            return Date(dateAsMilliseconds * 1000)
        }

        // 'Z' is a quoted literal, so the format is given UTC, the zone that the 'Z' stands for.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        try {
            date = dateFormat.parse(dateAsString)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // This is null when neither format applies.
        return date
    }
}
