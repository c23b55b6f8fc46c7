/*
 * Writes a profile, awaits its commit, then makes it the active profile.
 */
package com.github.kr328.clash

import com.github.kr328.clash.remote.ProfileClient
import com.github.kr328.clash.service.model.Profile

internal suspend fun ProfileClient.saveProfile(profile: Profile) {
    this.update(profile.id, profile)
    // setActive must not run before this commit has completed.
    this.commitAsync(profile.id).await()
    this.setActive(profile.id)
}
