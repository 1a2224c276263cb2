package com.seltafen.fitness.modules.profile.onboarding.viewmodel

import com.seltafen.repository.core.UserRepository

/**
 * The account's exclusive-login tokens no longer hold this device's token: it was signed in
 * elsewhere, so this session ends.
 */
suspend fun exclusiveLogoutSession(viewModel: SplashActivityViewModel) {
    UserRepository.logout(viewModel.getApp())
}

/**
 * The coach blocked the account: the session ends.
 */
suspend fun blockedUserSession(viewModel: SplashActivityViewModel) {
    UserRepository.logout(viewModel.getApp())
}
