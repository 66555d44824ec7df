/*
 * Bundles an agent code, password and integer branch; password holds pwd.
 */
package app.data.model

class AgentCredentials(
        val agentCode: String,
        pwd: String,
        val branch: Int) {

    val password = pwd
}
