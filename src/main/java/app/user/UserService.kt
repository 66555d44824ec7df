package app.user

import auth.RequestChangePassword
import cf.p_2

/**
 * Both calls are typed to return an empty Void body.
 */
internal interface UserService {
    @cf.b_2("/emt-core/services/user/delete")
    fun deleteUser(): ze.b_2<Void>

    @p_2("/emt-core/services/user/change/data")
    fun changeUserData(@cf.a_2 request: RequestChangePassword?): ze.b_2<Void>
}
