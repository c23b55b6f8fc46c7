package com.github.kr328.clash

import com.github.kr328.clash.remote.ProfileClient
import com.github.kr328.clash.service.model.Profile

internal suspend fun ProfileClient.updateAndActivateSecond(profile: Profile) {
    var current = profile
    this.update(current.id, current)
    // Waits for the commit so that only a committed profile gets activated.
    this.commitAsync(current.id).await()
    this.setActive(current.id)
}
