/*
 * Horario holds outbound and return timetables, which default to "", along with their comments,
 * which default to null.
 */
package es.beldevo.emt.model

class Horario(
    var horarioIda: String? = "",
    var horarioVuelta: String? = "",
    var comentariosHorarioIda: String? = null,
    var comentariosHorarioVuelta: String? = null
)
