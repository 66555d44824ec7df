/*
 * Serializable base for the models, whose type parameter binds each model to its DAO id type.
 */
package es.beldevo.emt.model

import java.io.Serializable

abstract class AbstractBasePojo<I> : Serializable {
    companion object
}
