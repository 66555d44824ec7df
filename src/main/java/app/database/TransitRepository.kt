/*
 * Wraps the DAOs of an ORMLite database helper and answers the app's transit queries: lines,
 * stops, the links between them and their time bands, plus favourites, cards, notices, recent
 * stop-line requests, saved trips, configuration, sales points and tickets. The constructor takes
 * every DAO from the helper once. Each method then builds an ORMLite query, update or delete on
 * one DAO, or joins several query builders so that filters on Parada, Linea and ParadaLineaFranja
 * narrow the ParadaLinea rows. The three "active now" methods share one recipe: they turn the
 * current time into a weekday letter and a time string through TransitUtils.formatDayAndTime, keep
 * the bands that cover that moment, and keep the links whose demand period includes now. The
 * stop-area queries and the ticket-number queries use raw SQL, mapped through the private parsers
 * in the companion object, and the repository keeps no state besides the DAO references.
 */
package app.database

import app.core.AppLog
import app.core.TransitUtils
import app.dao.PojoDao
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.RawRowMapper
import com.j256.ormlite.stmt.QueryBuilder
import es.beldevo.emt.model.Aviso
import es.beldevo.emt.model.Configuracion
import es.beldevo.emt.model.Favorita
import es.beldevo.emt.model.Linea
import es.beldevo.emt.model.Parada
import es.beldevo.emt.model.ParadaLinea
import es.beldevo.emt.model.ParadaLineaFranja
import es.beldevo.emt.model.ParadaLineaSolicitada
import es.beldevo.emt.model.PuntoVenta
import es.beldevo.emt.model.TarjetaEMT
import es.beldevo.emt.model.Trayecto
import es.beldevo.emt.model.tronos.Cofradia
import es.beldevo.emt.model.tronos.Trono
import es.beldevo.emt.model.tronos.TronosVistosNotificados
import es.beldevo.emt.zalvoto.model.entities.TicketEntity
import java.sql.SQLException
import java.util.ArrayList
import java.util.Date

/**
 * Gives typed queries over the DAOs of the helper, each one loaded through its get method when the
 * repository is built.
 */
class TransitRepository @Throws(SQLException::class) constructor(dataServiceHelper: EmtDatabaseHelper) {

    /**
     * Log tag passed to AppLog.logException by the methods that catch exceptions and turn them
     * into null, 0 or a partial list.
     */
    private val tag = TransitRepository::class.java.simpleName

    /**
     * Each DAO is read from the helper once, during construction, and is typed nullable. Almost
     * every method dereferences its DAO with !!, so a null DAO throws NullPointerException only
     * when that method runs. clearTicketOwner and deleteTicketsRecipient use ?. instead and
     * quietly do nothing.
     */
    private val configuracionDao : Dao<Configuracion, Long>? = dataServiceHelper.getConfiguracionDao()
    private val lineaDao : PojoDao<Linea, String>? = dataServiceHelper.getLineaDao()
    private val paradaDao : PojoDao<Parada, Long>? = dataServiceHelper.getParadaDao()
    private val cofradiaDao : PojoDao<Cofradia, Long>? = dataServiceHelper.getCofradiaDao()
    private val paradaLineaDao : PojoDao<ParadaLinea, Long>? = dataServiceHelper.getParadaLineaDao()
    private val favoritaDao: Dao<Favorita, String>? = dataServiceHelper.getFavoritaDao()
    private val tarjetaDao: Dao<TarjetaEMT, Long>? = dataServiceHelper.getTarjetaEmtDao()
    private val puntoVentaDao : PojoDao<PuntoVenta, Long>? = dataServiceHelper.getPuntoVentaDao()
    private val avisoDao : PojoDao<Aviso, Long>? = dataServiceHelper.getAvisoDao()
    private val paradaLineaSolicitadaDao: Dao<ParadaLineaSolicitada, Long>? = dataServiceHelper.getParadaLineaSolicitadaDao()
    private val paradaLineaFranjaDao : PojoDao<ParadaLineaFranja, Long>? = dataServiceHelper.getParadaLineaFranjaDao()
    private val trayectoDao: Dao<Trayecto, Long>? = dataServiceHelper.getTrayectoDao()
    private val tronoDao: PojoDao<Trono, Long>? = dataServiceHelper.getTronoDao()
    private val tronosVistosNotificadosDao: PojoDao<TronosVistosNotificados, Long>? = dataServiceHelper.getTronosVistosNotificadosDao()
    /**
     * Backs the raw ticket queries, which name the table zalvoTo directly, as well as the owner
     * update and the recipient delete.
     */
    private val ticketDao: PojoDao<TicketEntity, Long>? = dataServiceHelper.getTicketEntityDao()

    companion object {
        // Maps a raw row by position, not by name, because columnNames is never read. The SELECT
        // in queryParadasCercanas must therefore list codParada, nombreParada, direccion, latitud
        // and longitud in exactly this order. A null row array throws, and non-numeric text in
        // column 0, 3 or 4 throws NumberFormatException.
        private fun parseParada(columnNames: Array<out String>?, resultColumns: Array<out String>?): Parada {
            val parada = Parada()
            parada.codParada = resultColumns!![0].toLong()
            parada.nombreParada = resultColumns[1]
            parada.direccion = resultColumns[2]
            parada.latitud = resultColumns[3].toDouble()
            parada.longitud = resultColumns[4].toDouble()
            return parada
        }

        // Reads the single ticketNumber column selected by findReceivedTicketNumbers as a Long, by
        // position only.
        private fun parseReceivedTicket(columnNames: Array<out String>?, resultColumns: Array<out String>?): Long {
            return resultColumns!![0].toLong()
        }

        // Same positional read as parseReceivedTicket, used for the ticketNumber column of
        // findOwnTicketNumbers.
        private fun parseOwnTicket(
            columnNames: Array<out String>?,
            resultColumns: Array<out String>?
        ): Long {
            return resultColumns!![0].toLong()
        }
    }

    /**
     * Converts the code to text and delegates to the String overload. A null code becomes the text
     * "null" through Kotlin's toString on a nullable, and that text is then compared against
     * codLinea.
     */
    @Throws(java.sql.SQLException::class)
    fun findLineaByCod (codLinea: Long?): Linea? = findLineaByCod(codLinea.toString())

    @Throws(java.sql.SQLException::class)
    fun findLineaByCod (codLinea: String): Linea? {
        // Returns the first matching line, or null when the code matches nothing, instead of
        // throwing on an empty result.
        val queryBuilder = lineaDao!!.queryBuilder()
        queryBuilder.distinct().where().eq("codLinea", codLinea)
        val lineas = queryBuilder.query()

        return if(lineas.isNotEmpty()) lineas[0] else null
    }

    /**
     * Same first-or-null lookup as findLineaByCod, but it matches the userCodLinea column.
     * findParadaLinea filters lines on this column too.
     */
    @Throws(java.sql.SQLException::class)
    fun findLineaByUserCod(codLinea: String): Linea? {
        val queryBuilder = lineaDao!!.queryBuilder()

        queryBuilder.distinct().where().eq("userCodLinea", codLinea)

        val lineas = queryBuilder.query()

        return if(lineas.isNotEmpty()) lineas[0] else null
    }

    /**
     * tagsAccesibilidad holds a comma-separated list, and the four LIKE patterns match value as
     * the whole field, the first item, a middle item or the last item. For value "A" and field
     * "B,A,C", only "%,A,%" matches. "BA,C" matches none of them, because every pattern needs a
     * comma or the edge of the field next to value.
     */
    @Throws(java.sql.SQLException::class)
    fun findLineaByAccessibilityTag(value: String): Linea? {

        val queryBuilder = lineaDao!!.queryBuilder()
        // Descending codLinea order means that when several lines carry the tag, queryForFirst
        // returns the one with the highest code.
        queryBuilder.orderBy("codLinea", false)

        val where = queryBuilder.distinct().where()

        where.like("tagsAccesibilidad", value).or()
            .like("tagsAccesibilidad", "$value,%").or()
            .like("tagsAccesibilidad", "%,$value,%").or()
            .like("tagsAccesibilidad", "%,$value")

        // queryForFirst runs the prepared query and gives null when no line carries the tag.
        return lineaDao.queryForFirst(where.prepare())
    }

    @Throws(java.sql.SQLException::class)
    fun findAllLineas(): List<Linea>?{
        // The sort column comes from Linea.getOrdenKey(), ascending, rather than a fixed column
        // name.
        return lineaDao!!.queryBuilder().orderBy(Linea.getOrdenKey(), true).query()
    }

    /**
     * Looks up the direction of a line at a stop. The result falls back to 1 when no ParadaLinea
     * row links the two. The line code is compared as text while the stop code is passed as a
     * number.
     */
    @Throws(java.sql.SQLException::class)
    fun findSentido(codParada: Long?, codLinea: Long?): Int{
        var sentido = 1
        val dao = paradaLineaDao!!

        val queryBuilder = dao.queryBuilder()

        queryBuilder.distinct().where().eq("linea_id", codLinea.toString()).and().eq("parada_id", codParada)
        // Only sentido is loaded, so the returned ParadaLinea objects are read for that one field.
        queryBuilder.selectColumns("sentido")

        val paradaLinea = queryBuilder.query()

        // The !! throws NullPointerException when a matching link is stored with a null sentido.
        if(paradaLinea.isNotEmpty()) sentido = paradaLinea[0].sentido!!

        return sentido

    }

    /**
     * Loads only nombreParada for the stop and returns null when the code matches no stop.
     */
    @Throws(java.sql.SQLException::class)
    fun findNombreParada(codParada: Long?): String?{
        val dao = paradaDao!!

        val queryBuilder = dao.queryBuilder()

        queryBuilder.distinct().where().eq("codParada", codParada)
        queryBuilder.selectColumns("nombreParada")
        val parada = queryBuilder.query()

        return if(parada.isNotEmpty()) parada[0].nombreParada else null
    }

    /**
     * Full stop row for the code, or null when none matches.
     */
    @Throws(java.sql.SQLException::class)
    fun findParada(codParada: Long?): Parada?{
        val dao = paradaDao!!

        val queryBuilder = dao.queryBuilder()

        queryBuilder.distinct().where().eq("codParada", codParada)
        val parada = queryBuilder.query()

        return if(parada.isNotEmpty()) parada[0] else null
    }

    @Throws(java.sql.SQLException::class)
    fun findParadaByCod(codParada: String): Parada?{
        // Text codes are parsed with toLong first, so non-numeric text throws
        // NumberFormatException before any query runs.
        return findParada(codParada.toLong())
    }

    @Throws(java.sql.SQLException::class)
    fun findAllParadas(): List<Parada> {
        // Every stop, in ascending codParada order.
        return paradaDao!!.queryBuilder().orderBy("codParada", true).query()
    }

    /**
     * Three builders cooperate here: a line filter on userCodLinea and a stop filter on codParada
     * are both joined into the ParadaLinea query. ORMLite links each joined table through its
     * foreign field and ANDs its where clause into the outer query. The result is the first link
     * whose line and stop both match, or null.
     */
    @Throws(java.sql.SQLException::class)
    fun findParadaLinea(codParada: String, userCodLinea: String): ParadaLinea? {
        val daoLinea = lineaDao!!
        val queryBuilderLinea = daoLinea.queryBuilder()
        queryBuilderLinea.where().eq("userCodLinea", userCodLinea)

        val daoParada = paradaDao!!
        val queryBuilderParada = daoParada.queryBuilder()
        queryBuilderParada.where().eq("codParada", codParada)

        val daoParadaLinea = paradaLineaDao!!
        val queryBuilder = daoParadaLinea.queryBuilder()

        queryBuilder.join(queryBuilderParada).join(queryBuilderLinea)

        return queryBuilder.queryForFirst()
    }

    /**
     * Passes the empty string as codLinea, which queryParadasCercanas treats as "no line filter".
     */
    @Throws(java.sql.SQLException::class)
    fun findParadasCercanas(latitud: Double?, longitud: Double?, amplitudLatitud: Float, amplitudLongitud: Float):  List<Parada>? {
        return queryParadasCercanas(latitud, longitud, amplitudLatitud, amplitudLongitud, "")
    }

    /**
     * Returns the stops inside a rectangle centred on the point, latitude within plus or minus
     * amplitudLatitud and longitude within plus or minus amplitudLongitud. For latitud 36.72 and
     * amplitudLatitud 0.01, the latitude band runs from 36.71 to 36.72+0.01 = 36.73. The
     * coordinates are written into the SQL text, and only codLinea is a bound parameter.
     */
    @Throws(java.sql.SQLException::class)
    fun queryParadasCercanas(latitud: Double?, longitud: Double?, amplitudLatitud: Float, amplitudLongitud: Float, codLinea: String): List<Parada>?{
        try {
            // The column order of this SELECT is the order parseParada reads by index.
            val query = StringBuilder("SELECT codParada, nombreParada, direccion, latitud, longitud FROM paradas")
            val arguments = ArrayList<String>()

            // The empty string stands for "no line filter". Both branches end the text right where
            // a condition may start, so the coordinate clause can always be appended. With a line,
            // a join through paradasLinea keeps only the stops of that line.
            if (codLinea != ""){
                query.append(", paradasLinea WHERE paradasLinea.linea_id = ? AND paradasLinea.parada_id = paradas.codParada AND ")
                arguments.add(codLinea)
            }
            else{
                query.append(" WHERE ")
            }
            // Results come sorted by latitude, then by longitude.
            query.append("latitud BETWEEN ($latitud-$amplitudLatitud) AND ($latitud+$amplitudLatitud) AND longitud BETWEEN ($longitud-$amplitudLongitud) AND ($longitud+$amplitudLongitud) ORDER BY latitud, longitud")

            // Each row goes through parseParada. arguments supplies the single ? only when the
            // line branch added it, and is otherwise empty.
            val rawResults = paradaDao!!.queryRaw(query.toString(), RawRowMapper { columnNames, resultColumns -> parseParada(columnNames, resultColumns) }, *arguments.toTypedArray())

            val iterator = rawResults.results.iterator()

            val paradas = ArrayList<Parada>()

            while (iterator.hasNext())
                paradas.add(iterator.next())

            // Releases the raw result cursor once every row has been copied into the list.
            rawResults.close()

            return paradas
        } catch (e: Exception) {
            AppLog.logException(tag, e)
            return null
        }
    }

    /**
     * Counts the stops that queryParadasCercanas would return, using the same WHERE text with
     * count(*). Any exception is logged and gives 0, so a failure reads the same as an empty area.
     */
    @Throws(java.sql.SQLException::class)
    fun countParadasCercanas(latitud: Double?, longitud: Double?, amplitudLatitud: Float, amplitudLongitud: Float, codLinea: String): Int{
        try {
            val query = StringBuilder("SELECT count(*) ")
            query.append(" FROM paradas")
            val arguments = ArrayList<String>()

            if (codLinea != ""){
                query.append(", paradasLinea WHERE paradasLinea.linea_id = ? AND paradasLinea.parada_id = paradas.codParada AND ")
                arguments.add(codLinea)
            }
            else{
                query.append(" WHERE ")
            }
            query.append("latitud BETWEEN ($latitud-$amplitudLatitud) AND ($latitud+$amplitudLatitud) AND longitud BETWEEN ($longitud-$amplitudLongitud) AND ($longitud+$amplitudLongitud) ORDER BY latitud, longitud")

            // Without a row mapper, each raw row comes back as an array of strings. The count
            // therefore sits in the first column of the first row as text.
            val rawResults = paradaDao!!.queryRaw(query.toString(), *arguments.toTypedArray())

            val firstResults = rawResults.results[0]

            return firstResults[0].toInt()
        } catch (e: Exception) {
            AppLog.logException(tag, e)
            return 0
        }
    }

    /**
     * Joins lines to the ParadaLinea rows of the given stop. Only codLinea and userCodLinea are
     * selected, so the other fields of the returned Linea objects are not filled from the
     * database.
     */
    @Throws(java.sql.SQLException::class)
    fun findLineasByParada(parada: Long?): List<Linea> {
        val daoLineaParada = paradaLineaDao!!
        val queryBuilderLineaParada = daoLineaParada.queryBuilder()

        queryBuilderLineaParada.where().eq("parada_id", parada)

        val queryBuilder = lineaDao!!.queryBuilder()

        queryBuilder.selectColumns("codLinea", "userCodLinea")

        queryBuilder.join(queryBuilderLineaParada)

        return queryBuilder.query()
    }

    /**
     * Lines with at least one stop served right now. The first character of formatDayAndTime is a
     * digit that indexes "-DLMXJVS" (3 gives 'M'), and the rest is compared against the time band.
     * A non-digit first character makes toInt throw.
     */
    @Throws(java.sql.SQLException::class)
    fun findLineasActivasAhora(): MutableList<Linea> {
        val horaActual: Long = System.currentTimeMillis()
        val fechaActual: Date = Date(horaActual)
        val diaHora = TransitUtils.formatDayAndTime(horaActual)
        val diaSemUF = diaHora.substring(1) // Tomo desde el caracter 1 del String obtenido

        val diaSem = diaHora.substring(0,1) // Tomo el 0 como entero

        val diaSemana = "-DLMXJVS".substring(diaSem.toInt(), diaSem.toInt()+1).get(0)

        // The band filter keeps rows for today's letter where horaInicio <= now <= horaFin. This
        // compares strings, so diaSemUF and both stored bounds must share one fixed-width format
        // for the text order to match the time order.
        val queryBuilderParadaLineaFranja: QueryBuilder<ParadaLineaFranja, Long>
        val queryBuilderParadaLinea: QueryBuilder<ParadaLinea, Long>

        queryBuilderParadaLineaFranja = paradaLineaFranjaDao!!.queryBuilder()
        val whereFranja = queryBuilderParadaLineaFranja.where()
        whereFranja.and(
            whereFranja.eq("diaSemana", diaSemana),
            whereFranja.le("horaInicio", diaSemUF),
            whereFranja.ge("horaFin", diaSemUF)
        )

        queryBuilderParadaLinea = paradaLineaDao!!.queryBuilder()

        // Joining the band builder keeps only the ParadaLinea rows that have a band matching today
        // and the current time.
        queryBuilderParadaLinea.join(queryBuilderParadaLineaFranja)

        val whereParadaLinea = queryBuilderParadaLinea.where()
        // A link counts as active when its demand period has already started and either has no end
        // date or ends at or after now.
        whereParadaLinea.and(
            whereParadaLinea.le("fechaInicioDemanda", fechaActual),
            whereParadaLinea.or(
                whereParadaLinea.isNull("fechaFinDemanda"),
                whereParadaLinea.ge("fechaFinDemanda", fechaActual)
            )
        )

        val queryBuilder = lineaDao!!.queryBuilder()

        // A line qualifies once any of its links is active. distinct collapses the repeats that
        // come from lines with several active links.
        queryBuilder.join(queryBuilderParadaLinea)
        queryBuilder.distinct()

        return queryBuilder.query()
    }

    /**
     * With a null codLinea no where clause is set, so every link of every line is returned and
     * sentido is ignored. With a line, the direction must match as well.
     */
    @Throws(java.sql.SQLException::class)
    fun findParadaLineas(codLinea: Long?, sentido: Int?): MutableList<ParadaLinea> {

        val queryBuilderParadaLinea = paradaLineaDao!!.queryBuilder()

        if (codLinea != null) {
            queryBuilderParadaLinea.where().eq("linea_id", codLinea).and().eq("sentido", sentido)
        }

        val queryBuilder = paradaDao?.queryBuilder()

        // The stop builder has no filter, so the join only requires each link to reach a stop row.
        // The links come back in ascending orden.
        val paradasLineas = queryBuilder?.let { queryBuilderParadaLinea.join(it).orderBy("orden", true).query() } as MutableList<ParadaLinea>

        return paradasLineas
    }

    /**
     * Uses the same weekday, time-band and demand-period tests as findLineasActivasAhora. Here
     * they are limited to one line and one direction, and the method returns the active links
     * themselves instead of lines.
     */
    @Throws(java.sql.SQLException::class)
    fun findParadaLineasActivas(codLinea: Long?, sentido: Int?): MutableList<ParadaLinea> {
        val horaActual: Long = System.currentTimeMillis()
        val fechaActual: Date = Date(horaActual)
        val diaHora = TransitUtils.formatDayAndTime(horaActual)
        val diaSemUF = diaHora.substring(1) // Tomo desde el caracter 1 del String obtenido

        val diaSem = diaHora.substring(0,1) // Tomo el 0 como entero

        val diaSemana = "-DLMXJVS".substring(diaSem.toInt(), diaSem.toInt()+1).get(0)

        val queryBuilderParadaLineaFranja: QueryBuilder<ParadaLineaFranja, Long>

        queryBuilderParadaLineaFranja = paradaLineaFranjaDao!!.queryBuilder()

        val whereFranja = queryBuilderParadaLineaFranja.where()
        whereFranja.and(
            whereFranja.eq("diaSemana", diaSemana),
            whereFranja.le("horaInicio", diaSemUF),
            whereFranja.ge("horaFin", diaSemUF)
        )

        val queryBuilderLinea = lineaDao!!.queryBuilder()
        queryBuilderLinea.where().eq("codLinea", codLinea)

        val queryBuilderParadaLinea = paradaLineaDao!!.queryBuilder()

        // The band join and the line join both narrow the ParadaLinea rows, and their conditions
        // are ANDed with the where clause that follows.
        queryBuilderParadaLinea.join(queryBuilderParadaLineaFranja).join(queryBuilderLinea)

        val whereParadaLinea = queryBuilderParadaLinea.where()
        whereParadaLinea.and(
            whereParadaLinea.eq("sentido", sentido),
            whereParadaLinea.le("fechaInicioDemanda", fechaActual),
            whereParadaLinea.or(
                whereParadaLinea.isNull("fechaFinDemanda"),
                whereParadaLinea.ge("fechaFinDemanda", fechaActual)
            )
        )

        // distinct keeps a link from repeating when several bands of the same day cover the
        // current time.
        return queryBuilderParadaLinea.distinct().query()
    }

    /**
     * Runs the same active-now test as findParadaLineasActivas for one line at one stop, in either
     * direction. The result is true when at least one link passes.
     */
    @Throws(java.sql.SQLException::class)
    fun isLineaParadaActiva(codLinea: Long?, codParada: Long?): Boolean {

        val horaActual: Long = System.currentTimeMillis()
        val fechaActual: Date = Date(horaActual)
        val diaHora = TransitUtils.formatDayAndTime(horaActual)
        val diaSemUF = diaHora.substring(1) // Tomo desde el caracter 1 del String obtenido

        val diaSem = diaHora.substring(0,1) // Tomo el 0 como entero

        val diaSemana = "-DLMXJVS".substring(diaSem.toInt(), diaSem.toInt()+1).get(0)

        val queryBuilderParadaLineaFranja: QueryBuilder<ParadaLineaFranja, Long>

        queryBuilderParadaLineaFranja = paradaLineaFranjaDao!!.queryBuilder()

        val whereFranja = queryBuilderParadaLineaFranja.where()
        whereFranja.and(
            whereFranja.eq("diaSemana", diaSemana),
            whereFranja.le("horaInicio", diaSemUF),
            whereFranja.ge("horaFin", diaSemUF)
        )

        val queryBuilderLinea = lineaDao!!.queryBuilder()
        queryBuilderLinea.where().eq("codLinea", codLinea)

        val queryBuilderParada = paradaDao!!.queryBuilder()
        queryBuilderParada.where().eq("codParada", codParada)

        val queryBuilderParadaLinea = paradaLineaDao!!.queryBuilder()

        queryBuilderParadaLinea.join(queryBuilderParadaLineaFranja).join(queryBuilderLinea).join(queryBuilderParada)

        val whereParadaLinea = queryBuilderParadaLinea.where()
        whereParadaLinea.and(
            whereParadaLinea.le("fechaInicioDemanda", fechaActual),
            whereParadaLinea.or(
                whereParadaLinea.isNull("fechaFinDemanda"),
                whereParadaLinea.ge("fechaFinDemanda", fechaActual)
            )
        )

        // countOf counts the rows instead of loading them, and any positive count means the line
        // is active at the stop.
        return queryBuilderParadaLinea.distinct().countOf()>0

    }


    /*****************************************************************************************************************************************************************
     *
     * FAVORITAS
     *
     *****************************************************************************************************************************************************************/
    @Throws(java.sql.SQLException::class)
    fun findFavoritas(): MutableList<Favorita> {
        val list = mutableListOf<Favorita>()
        // COLLATE NOCASE sorts the stop favourites by name regardless of letter case, so "bus" and
        // "Bus" sort together.
        val favoritasParadas = favoritaDao!!.queryBuilder().orderByRaw("nombre COLLATE NOCASE ").where().isNull("codLinea").query()

        //Paradas
        favoritasParadas?.forEach { favoritaParada ->
            list.add(favoritaParada)
            // Runs one extra query per stop favourite to fetch the line favourites stored under
            // that stop.
            val favoritasParadaLineas = favoritaDao.queryBuilder().orderBy("codLinea", true).where().isNotNull("codLinea").and().eq("codParada", favoritaParada.parada).query()
            if (favoritasParadaLineas != null) {
                //Paradas y Lineas
                list.addAll(favoritasParadaLineas)
            }
        }
        return list
    }

    /**
     * True when a favourite exists for this exact stop and line. Only codParada is selected,
     * because the check needs row presence and nothing else.
     */
    @Throws(java.sql.SQLException::class)
    fun isFavoritaParadaLinea(codParada: Long?, codLinea: Long?): Boolean {
        val queryBuilder = favoritaDao!!.queryBuilder()
        queryBuilder.where().eq("codLinea", codLinea).and().eq("codParada", codParada)
        queryBuilder.selectColumns("codParada")
        return queryBuilder.query().isNotEmpty()
    }

    /**
     * Matches any favourite of the stop, with or without a line, so a stop that is only a
     * favourite through one of its lines also gives true.
     */
    @Throws(java.sql.SQLException::class)
    fun isParadaFavorita(codParada: Long?): Boolean {
        val queryBuilder = favoritaDao!!.queryBuilder()
        queryBuilder.where().eq("codParada", codParada)
        queryBuilder.selectColumns("codParada")
        return queryBuilder.query().isNotEmpty()
    }

    /**
     * createIfNotExists leaves the table unchanged when a row with the same id already exists.
     * Adding the same favourite twice therefore stores it once.
     */
    @Throws(java.sql.SQLException::class)
    fun addFavorita(codParada: Long?, codLinea: Long?){
        val favorita = Favorita(codParada, codLinea)
        favoritaDao!!.createIfNotExists(favorita)
    }

    /**
     * Stop-only favourite, marked by a null line code, which is what findFavoritas groups its
     * lines under.
     */
    @Throws(java.sql.SQLException::class)
    fun addFavoritaParada(codParada: Long?) {
        val favorita = Favorita(codParada, null)
        favoritaDao!!.createIfNotExists(favorita)
    }

    /**
     * Because createIfNotExists never updates, the name is not changed when this favourite already
     * exists. Renaming goes through updateFavoritaNombre.
     */
    @Throws(java.sql.SQLException::class)
    fun addFavoritaWithNombre(codParada: Long?, nombre: String?) {
        val favorita = Favorita(codParada, null)
        favorita.nombre = nombre
        favoritaDao!!.createIfNotExists(favorita)
    }

    /**
     * Deletes the rows matching both codes. deleteFavoritasByParada removes every favourite of a
     * stop at once.
     */
    @Throws(java.sql.SQLException::class)
    fun deleteFavorita(codParada: Long?, codLinea: Long?){
        val deleteBuilder = favoritaDao!!.deleteBuilder()
        deleteBuilder.where().eq("codParada", codParada).and().eq("codLinea", codLinea)
        deleteBuilder.delete()
    }

    /**
     * Removes the stop's own favourite together with all of its line favourites.
     */
    @Throws(java.sql.SQLException::class)
    fun deleteFavoritasByParada(codParada: Long?){
        val deleteBuilder = favoritaDao!!.deleteBuilder()
        deleteBuilder.where().eq("codParada", codParada)
        deleteBuilder.delete()
    }

    @Throws(java.sql.SQLException::class)
    fun updateFavoritaNombre(favorita: Favorita) {
        val updateBuilder = favoritaDao!!.updateBuilder()
        // Only nombre is written (as a parameter: a name with a quote would break the SQL); the row is matched by id.
        updateBuilder.updateColumnValue("nombre", com.j256.ormlite.stmt.SelectArg(favorita.nombre))

        updateBuilder.where().eq(Favorita.getIdentificadorKey(), favorita.id)

        updateBuilder.update()

    }

    /**
     * Every card, sorted by name regardless of letter case.
     */
    @Throws(java.sql.SQLException::class)
    fun findAllTarjetas() : MutableList<TarjetaEMT> {

        return tarjetaDao!!.queryBuilder().orderByRaw("nombre COLLATE NOCASE").query()
    }

    /**
     * Filters on identificador and returns the first row, or null when none matches. The name
     * order only matters if several rows share one identificador.
     */
    @Throws(java.sql.SQLException::class)
    fun findTarjetaById(id: Long?) : TarjetaEMT? {

        val queryBuilder = tarjetaDao!!.queryBuilder()
        val where = queryBuilder.where()

        where.eq(TarjetaEMT.fieldNameIdentificador, id)

        val tarjetaEMTS = queryBuilder.orderBy(TarjetaEMT.fieldNameNombre, true).query()
        return if (tarjetaEMTS.isEmpty()) null else tarjetaEMTS[0]
    }

    /**
     * Inserts the card unless a row with the same id already exists. existsTarjeta checks for
     * duplicates by number instead.
     */
    @Throws(java.sql.SQLException::class)
    fun addTarjeta(item: TarjetaEMT) {
        tarjetaDao!!.createIfNotExists(item)
    }

    /**
     * Overwrites only nombre, numero, dd and tipo, and identificador selects the row. Any other
     * column keeps its stored value, and an unknown identificador changes nothing.
     */
    @Throws(java.sql.SQLException::class)
    fun updateTarjeta(tarjeta: TarjetaEMT) {
        val updateBuilder = tarjetaDao!!.updateBuilder()

        updateBuilder.updateColumnValue(TarjetaEMT.fieldNameNombre, com.j256.ormlite.stmt.SelectArg(tarjeta.nombre))
        updateBuilder.updateColumnValue(TarjetaEMT.fieldNameNumero, tarjeta.numero)
        updateBuilder.updateColumnValue(TarjetaEMT.fieldNameDd, tarjeta.dd)
        updateBuilder.updateColumnValue(TarjetaEMT.fieldNameTipo, tarjeta.tipo)

        updateBuilder.where().eq(TarjetaEMT.fieldNameIdentificador, tarjeta.identificador)

        updateBuilder.update()

    }

    /**
     * Looks for duplicates by the numero and dd pair, independent of identificador, so a card not
     * yet stored can be checked as well.
     */
    @Throws(java.sql.SQLException::class)
    fun existsTarjeta(tarjetaEMT: TarjetaEMT) : Boolean {
        val queryBuilder = tarjetaDao!!.queryBuilder()

        queryBuilder.where().eq(TarjetaEMT.fieldNameNumero, tarjetaEMT.numero).and().eq(TarjetaEMT.fieldNameDd, tarjetaEMT.dd)

        return queryBuilder.countOf() != 0L
    }

    /**
     * Deletes by identificador. An unknown id deletes nothing.
     */
    @Throws(java.sql.SQLException::class)
    fun deleteTarjeta(tarjetaId: Long?) {
        val deleteBuilder = tarjetaDao!!.deleteBuilder()
        deleteBuilder.where().eq(TarjetaEMT.fieldNameIdentificador, tarjetaId)
        deleteBuilder.delete()
    }

    /**
     * Returns a list even though it filters on id, so callers get an empty list rather than null
     * when nothing matches.
     */
    @Throws(java.sql.SQLException::class)
    fun findCofradiasById(id: Long): MutableList<Cofradia> {
        val queryBuilder = cofradiaDao!!.queryBuilder()
        val where = queryBuilder.where()

        where.eq("id", id)

        return queryBuilder.query()
    }

    /**
     * Only the rows whose notificado flag is true.
     */
    @Throws(java.sql.SQLException::class)
    fun findTronosVistosNotificados(): MutableList<TronosVistosNotificados> {
        val queryBuilder = tronosVistosNotificadosDao!!.queryBuilder()
        val where = queryBuilder.where()

        where.eq("notificado", true)

        return queryBuilder.query()
    }

    @Throws(java.sql.SQLException::class)
    fun findAllTronosVistosNotificados(): MutableList<TronosVistosNotificados> {
        return tronosVistosNotificadosDao!!.queryBuilder().query()
    }

    /**
     * Returns the first row whose id matches, or null when none exists.
     */
    @Throws(java.sql.SQLException::class)
    fun findTronoVistoNotificadoById(id: Long): TronosVistosNotificados? {
        val queryBuilder = tronosVistosNotificadosDao!!.queryBuilder()
        val where = queryBuilder.where()

        where.eq("id", id)

        return if (queryBuilder.query().size > 0 ) queryBuilder.query()[0] else null
    }

    @Throws(java.sql.SQLException::class)
    fun saveTronoVistoNotificado(tronosVistosNotificados: TronosVistosNotificados) {
        tronosVistosNotificadosDao!!.createIfAbsent(tronosVistosNotificados)
    }

    @Throws(java.sql.SQLException::class)
    fun updateTronoVistoNotificado(tronosVistosNotificado: TronosVistosNotificados) {
        tronosVistosNotificadosDao!!.update(tronosVistosNotificado)
    }

    /**
     * Notices tied to no line and no stop (both columns null). A null aceptado means no filter on
     * acceptance. Otherwise aceptado must equal the given value.
     */
    @Throws(java.sql.SQLException::class)
    fun findAvisosWithoutLineasOrParadas(aceptado: Boolean?) : MutableList<Aviso> {
        val where =  avisoDao!!.queryBuilder().where()

        where.isNull("lineas").
                and().isNull("paradas")

        // ORMLite combines chained clauses left to right, so the appended aceptado test applies to
        // the whole preceding condition.
        return (aceptado?.let { where.and().eq("aceptado", it) } ?: where)
            .query()
    }

    /**
     * lineas holds codes separated by spaces, and the four patterns match the code as the whole
     * field, the first, a middle or the last code. For linea 12 and "5 12 40", "% 12 %" matches,
     * while "112" matches no pattern. A null linea throws at the !! before any query runs.
     */
    @Throws(java.sql.SQLException::class)
    fun findAvisosByLinea(linea: Long?, aceptado: Boolean?) : MutableList<Aviso> {
        val where =  avisoDao!!.queryBuilder().where()

        where.like("lineas", linea.toString()).
                or().like("lineas", "${linea!!} %").
                or().like("lineas", "% $linea %").
                or().like("lineas", "% $linea")

        return (aceptado?.let { where.and().eq("aceptado", it) } ?: where)
            .query()
    }

    /**
     * Same space-separated matching as findAvisosByLinea, applied to the paradas column. For 120
     * and "120 7", the pattern "120 %" matches.
     */
    @Throws(java.sql.SQLException::class)
    fun findAvisosByParada(parada: Long?, aceptado: Boolean?) : MutableList<Aviso> {
        val where =  avisoDao!!.queryBuilder().where()

        where.like("paradas", parada.toString()).
                or().like("paradas", "${parada!!} %").
                or().like("paradas", "% $parada %").
                or().like("paradas", "% $parada")

        return (aceptado?.let { where.and().eq("aceptado", it) } ?: where)
            .query()
    }

    @Throws(java.sql.SQLException::class)
    fun findAvisoById(idAviso: Long?) : Aviso {
        return avisoDao!!.queryForId(idAviso)
    }

    @Throws(java.sql.SQLException::class)
    fun findAllAvisos() : MutableList<Aviso> {
        // Every notice, highest id first.
        return avisoDao!!.queryBuilder().orderBy("id", false).query()
    }

    /**
     * Builds one OR over all the given codes. Each line code tests lineas with the four
     * space-separated patterns, and each stop code tests paradas the same way. For lines [3] and
     * stops [120], a notice matches when lineas holds 3 or paradas holds 120. The optional
     * aceptado test is then ANDed with the whole group.
     */
    @Throws(java.sql.SQLException::class)
    fun findAvisosByLineasAndParadas(codsLinea: Array<Long>, codsParada: Array<Long>, aceptado: Boolean?) : MutableList<Aviso> {
        val where =  avisoDao!!.queryBuilder().where()

        // Stays true until the first clause is added. The first code then starts the where, and
        // every later code is joined to it with or().
        var wh = true

        codsLinea.forEach {
            if(wh) {
                with(where) {
                    like("lineas", it.toString()).
                        or().like("lineas", "${it.toString()} %").
                        or().like("lineas", "% $it %").
                        or().like("lineas", "% $it")
                }

                wh = false
            }

            else
                with(where.or()) {
                    like("lineas", it.toString()).
                        or().like("lineas", "${it.toString()} %").
                        or().like("lineas", "% $it %").
                        or().like("lineas", "% $it")
                }
        }

        // Stop codes keep extending the same OR chain. When codsLinea is empty, the first stop
        // code starts it.
        codsParada.forEach {
            if(wh) {
                with(where) {
                    like("paradas", it.toString()).
                        or().like("paradas", "${it.toString()} %").
                        or().like("paradas", "% $it %").
                        or().like("paradas", "% $it")
                }

                wh = false
            }

            else
                with(where.or()) {
                    like("paradas", it.toString()).
                        or().like("paradas", "${it.toString()} %").
                        or().like("paradas", "% $it %").
                        or().like("paradas", "% $it")
                }
        }

        // The optional aceptado filter is added last, so it narrows the combined line and stop
        // match.
        return (aceptado?.let { where.and().eq("aceptado", it) } ?: where)
            .query()
    }

    /**
     * Sets aceptado to true for the notice with this id, and changes nothing when the id is
     * unknown.
     */
    @Throws(java.sql.SQLException::class)
    fun aceptarAviso(avisoId: Long?) {
        val updateBuilder = avisoDao!!.updateBuilder()

        updateBuilder.updateColumnValue("aceptado", true)

        updateBuilder.where().eq("id", avisoId)

        updateBuilder.update()
    }

    /**
     * Sets leido to true for the id. countAvisosNoLeidos and isAvisoLeido read this column.
     */
    @Throws(java.sql.SQLException::class)
    fun marcarAvisoLeido(avisoId: Long?) {
        val updateBuilder = avisoDao!!.updateBuilder()

        updateBuilder.updateColumnValue("leido", true)

        updateBuilder.where().eq("id", avisoId)

        updateBuilder.update()
    }

    /**
     * lista holds the notices to keep, not the ones to delete: every stored notice whose id is
     * missing from lista is removed. A notice in lista with a null id throws at the !!, before
     * anything is deleted.
     */
    @Throws(java.sql.SQLException::class)
    fun deleteAvisos(lista: MutableList<Aviso>) {
        // Primero obtenemos los ids de los avisos a mantener
        val idsToMantener: MutableList<Long> = mutableListOf()
        for (avisoNuevo in lista) {
            idsToMantener.add(avisoNuevo.id!!)
        }

        // Borramos los avisos que no estén en la lista anterior
        val deleteBuilder = avisoDao!!.deleteBuilder()
        deleteBuilder.where().notIn("id", idsToMantener)

        deleteBuilder.delete()

    }

    @Throws(java.sql.SQLException::class)
    fun findLastParadaLineaSolicitada(): ParadaLineaSolicitada? {

        val queryBuilder = paradaLineaSolicitadaDao!!.queryBuilder()
        val where = queryBuilder.where()

        val segundosAtras = "600000" // Diez minutos, en milisegundos
        // gt keeps the cutoff itself out: a request stamped exactly ten minutes ago no longer
        // counts.
        val fechaSegundosAtras = Date(System.currentTimeMillis() - segundosAtras.toInt())

        where.gt("fecha", fechaSegundosAtras)

        queryBuilder.orderBy("fecha",false)

        // Newest request within the last ten minutes, or null when there is none (queryForFirst
        // adds the LIMIT 1 itself; a second one is an SQL syntax error).
        return paradaLineaSolicitadaDao.queryForFirst(queryBuilder.prepare())

    }

    @Throws(java.sql.SQLException::class)
    fun addParadaLineaSolicitada(paradaLineaSolicitada: ParadaLineaSolicitada) {
        // Stores the request unless a row with the same id already exists.
        paradaLineaSolicitadaDao!!.createIfNotExists(paradaLineaSolicitada)
    }

    /**
     * Uses the same ten-minute window as findLastParadaLineaSolicitada, restricted to one line and
     * one stop. limit(1) is used because only existence matters.
     */
    @Throws(java.sql.SQLException::class)
    fun hasRecentSolicitud(codLinea: Long?, codParada: Long?): Boolean {
        val queryBuilder = paradaLineaSolicitadaDao!!.queryBuilder()

        queryBuilder.where().eq("codLinea", codLinea).and().eq("codParada", codParada).and().
        gt("fecha", Date(System.currentTimeMillis() - "600000".toInt()))
        queryBuilder.limit(1)

        return queryBuilder.query().isNotEmpty()
    }

    @Throws(java.sql.SQLException::class)
    fun saveTrayecto(trayecto: Trayecto) {
        // The trip must have a line with a code: the !! here and in the identifier formula throw
        // otherwise.
        val codLinea = trayecto.linea!!.codLinea
        val codOrigen = trayecto.origen?.codParada ?: 0L
        val codDestino = trayecto.destino?.codParada ?: 0L

        //Calculamos un identificador único con las filas
        trayecto.identificador = (codLinea!! * 100000 * 100000) + (codOrigen * 100000) + codDestino

        val userCodLinea = trayecto.linea!!.userCodLinea
        // info is "userCodLinea|origin|destination", with an empty field for each missing stop.
        // Line "1" with origin 120 and no destination gives "1|120|".
        val parOrigen = if (trayecto.origen != null) trayecto.origen!!.codParada!!.toString() else ""
        val parDestino = if (trayecto.destino != null) trayecto.destino!!.codParada!!.toString() else ""

        trayecto.info = String.format("%s|%s|%s", userCodLinea, parOrigen, parDestino)
        // The date is set to now on every save attempt, even though createIfNotExists does not
        // write it over an existing row.
        trayecto.fecha = Date()

        trayectoDao!!.createIfNotExists(trayecto)
    }

    @Throws(java.sql.SQLException::class)
    fun updateTrayecto(trayecto: Trayecto) {
        // Writes every field of the trip to the row with its id.
        trayectoDao!!.update(trayecto)
    }

    @Throws(java.sql.SQLException::class)
    fun findTrayectoById(identifier: Long?): Trayecto {
        return trayectoDao!!.queryForId(identifier)
    }

    @Throws(java.sql.SQLException::class)
    fun findAllTrayectos(): MutableList<Trayecto> {
        // Sorted on the column named "date", descending.
        return trayectoDao!!.queryBuilder().orderBy("date", false).query()
    }

    @Throws(java.sql.SQLException::class)
    fun deleteTrayectoById(favoritoId: Long?) {
        // Deletes the trip with this id. An unknown id removes nothing.
        trayectoDao!!.deleteById(favoritoId)
    }

    /**
     * Returns the first row in whatever order the database gives, or null when the table is empty.
     */
    @Throws(java.sql.SQLException::class)
    fun findConfiguracion(): Configuracion? {
        val configList = configuracionDao!!.queryBuilder().query()
        return if (configList.isEmpty()) null else configList[0]
    }


    /**
     * Sales points of the default type code, ordered by codEstanco. Returns null instead of an
     * empty list when none exist.
     */
    @Throws(java.sql.SQLException::class)
    fun findPuntosVentaByTipo(): MutableList<PuntoVenta>? {

        val queryBuilder = puntoVentaDao!!.queryBuilder()
        queryBuilder.distinct().where().eq("codTipo", PuntoVenta.getDefaultCode())
        val puntoVentas = queryBuilder.orderBy("codEstanco", true).query()
        return if(puntoVentas.isEmpty()) null else puntoVentas
    }

    /**
     * Every other type code, with the same null-on-empty rule. A row with a null codTipo matches
     * neither this method nor findPuntosVentaByTipo, because SQL <> against NULL is never true.
     */
    @Throws(java.sql.SQLException::class)
    fun findPuntosVentaOtrosTipos(): MutableList<PuntoVenta>? {

        val queryBuilder = puntoVentaDao!!.queryBuilder()
        queryBuilder.distinct().where().ne("codTipo", PuntoVenta.getDefaultCode())
        val puntoVentas = queryBuilder.orderBy("codEstanco", true).query()
        return if(puntoVentas.isEmpty()) null else puntoVentas
    }

    /**** TICKETS *****/
    @Throws(java.sql.SQLException::class)
    fun findOwnTicketNumbers(userName: String): MutableList<Long>? {
        var list: MutableList<Long>? = null
        try {
            val query = "SELECT ticketNumber FROM zalvoTo where own = 1 and owner = ?"

            val rawResults = ticketDao!!.queryRaw(query, RawRowMapper { columnNames, resultColumns -> parseOwnTicket(columnNames,resultColumns) }, userName)

            list = ArrayList<Long>()

            val iterator = rawResults.results.iterator()

            while (iterator.hasNext()) {
                list.add(iterator.next())
            }

            rawResults.close()
        } catch (e: Exception) {
            AppLog.logException(tag, e)
        }
        return list
    }

    /**
     * Clears owner on the user's own tickets. findOwnTicketNumbers then returns an empty list for
     * this user. When ticketDao is null, nothing runs and nothing is thrown.
     */
    @Throws(java.sql.SQLException::class)
    fun clearTicketOwner(userName: String) {

        val updateBuilder = ticketDao?.updateBuilder()

        updateBuilder?.updateColumnValue("owner", null)
        updateBuilder?.where()?.eq("owner", userName)?.and()?.eq("own", true)

        updateBuilder?.update()
    }

    /**
     * Deletes only the tickets received by the user (own false), and leaves the user's own tickets
     * untouched.
     */
    @Throws(java.sql.SQLException::class)
    fun deleteTicketsRecipient(userName: String)
    {
        val deleteBuilder = ticketDao?.deleteBuilder()
        deleteBuilder?.where()?.eq("recipient", userName)?.and()?.eq("own", false)
        deleteBuilder?.delete()
    }

    /**
     * Ticket numbers received by the user. own != 1 skips rows where own is NULL, because SQL
     * comparison with NULL is never true. Null and partial results follow the same rules as
     * findOwnTicketNumbers.
     */
    @Throws(java.sql.SQLException::class)
    fun findReceivedTicketNumbers(userName: String): MutableList<Long>? {
        var list: MutableList<Long>? = null
        try {
            val query = "SELECT ticketNumber FROM zalvoTo where own != 1 and recipient = ?"

            val rawResults = ticketDao!!.queryRaw(query, RawRowMapper { columnNames, resultColumns -> parseReceivedTicket(columnNames,resultColumns) }, userName)

            list = ArrayList<Long>()

            val iterator = rawResults.results.iterator()

            while (iterator.hasNext()) {
                list.add(iterator.next())
            }

            rawResults.close()
        }
        catch (e: Exception) {
            AppLog.logException(tag, e)
        }
        return list
    }

    /**
     * Loads every unread notice and returns how many there are. Only SQLException becomes 0: a
     * null avisoDao still throws NullPointerException at the !!.
     */
    fun countAvisosNoLeidos(): Int {
        try{
            val avisos = avisoDao!!.queryBuilder().where().eq("leido", false).query()

            return avisos.size
        }catch(e: SQLException){
            return 0
        }
    }

    /**
     * False both for a notice that is unread and for an id that does not exist.
     */
    @Throws(java.sql.SQLException::class)
    fun isAvisoLeido(idAviso: Long?): Boolean {
        val queryBuilder = avisoDao!!.queryBuilder()

        queryBuilder.where().eq("id", idAviso).and().eq("leido", true)

        return queryBuilder.query().isNotEmpty()
    }

}
