/*
 * Generic ORMLite DAO for models built on AbstractBasePojo that also implements PojoDao. Its
 * constructors pass straight to BaseDaoImpl, and the bulk methods loop over a collection, making
 * one ORMLite call per element.
 */
package es.beldevo.emt.dao.impl

import app.dao.PojoDao
import com.j256.ormlite.dao.BaseDaoImpl
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.DatabaseTableConfig

import es.beldevo.emt.model.AbstractBasePojo

import java.sql.SQLException

open class EmtBaseDaoImpl<T : AbstractBasePojo<ID>, ID> : BaseDaoImpl<T, ID>, PojoDao<T, ID> {

    @Throws(SQLException::class)
    constructor(dataClass: Class<T>) : super(dataClass)

    @Throws(SQLException::class)
    constructor(connectionSource: ConnectionSource, tableConfig: DatabaseTableConfig<T>) : super(connectionSource, tableConfig)

    @Throws(SQLException::class)
    constructor(connectionSource: ConnectionSource, dataClass: Class<T>) : super(connectionSource, dataClass)


    @Throws(SQLException::class)
    override fun createAll(elementos: Collection<T>) {
        // Every element is passed to createIfNotExists, so a row whose id already exists is left
        // as stored and is not overwritten.
        if (!elementos.isEmpty()) {
            for (elemento in elementos) {
                createIfNotExists(elemento)
            }
        }
    }

    @Throws(SQLException::class)
    override fun updateAll(elementos: Collection<T>) {
        // createOrUpdate inserts new rows and overwrites existing ones with the given values.
        if (!elementos.isEmpty()) {
            for (elemento in elementos) {
                createOrUpdate(elemento)
            }
        }
    }

    @Throws(SQLException::class)
    override fun createIfAbsent(entity: T) {
        // The entity returned by createIfNotExists is discarded.
        createIfNotExists(entity)
    }


}
