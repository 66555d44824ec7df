/*
 * ApiException subclass that keeps its raw code, with no mapping or override.
 */
package app.errors3

class ServerException(code: Int) : ApiException(code) {
    companion object
}
