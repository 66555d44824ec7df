package app.ticket.dto

import com.google.gson.annotations.SerializedName

/**
 * Answer of GET loginPassword: the ticket agent's code, password and branch office, each one
 * DESede-encrypted and Base64-encoded (RemoteRepository.getCredentials decrypts them).
 */
class LoginPasswordInfo {
    @SerializedName("agentCode")
    var agentCode: String = ""
        private set

    @SerializedName("password")
    var password: String = ""
        private set

    @SerializedName("branch")
    var branch: String = ""
        private set
}
