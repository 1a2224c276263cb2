/*
 * Copies the id, username, email and extra fields of a user into a new Sentry User and sets it on
 * the current scope.
 */
package com.seltafen.repository.util

import io.sentry.Sentry
import io.sentry.protocol.User

object SentryUtils {
    fun addScopeData(userData: User) {
        Sentry.configureScope { scope ->
            val user = User()
            user.id = userData.id
            user.username  = userData.username
            user.email  = userData.email
            user.others =userData.others
            scope.user = user
        }
    }
}
