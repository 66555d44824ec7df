/*
 * Extends the ORMLite Dao for AbstractBasePojo entities with batch create, batch update and
 * create-when-absent operations, each able to throw SQLException.
 */
package app.dao

import com.j256.ormlite.dao.Dao
import es.beldevo.emt.model.AbstractBasePojo
import java.sql.SQLException

interface PojoDao<T: AbstractBasePojo<ID>, ID>: Dao<T, ID> {

    @Throws(SQLException::class)
    fun createAll(entities: Collection<T>)

    @Throws(SQLException::class)
    fun updateAll(entities: Collection<T>)

    @Throws(SQLException::class)
    fun createIfAbsent(entity: T)

}
