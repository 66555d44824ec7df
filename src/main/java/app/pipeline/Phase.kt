/*
 * Named pipeline stage whose string form shows the name in quotes.
 */
package app.pipeline

class Phase(val name: String) {

    override fun toString() = "Phase('$name')"
}
