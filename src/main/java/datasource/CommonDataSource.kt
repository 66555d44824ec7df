package datasource

/**
 * Account calls shared by the login, register, password and user screens.
 */
interface CommonDataSource {

    fun getCipherKey(): ResponseCipherKey?

    fun logout()
}
