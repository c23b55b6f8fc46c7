/*
 * Asks the profile client for an unused slot of URL type.
 */
package com.github.kr328.clash

import com.github.kr328.clash.remote.ProfileClient
import com.github.kr328.clash.service.model.Profile

internal suspend fun ProfileClient.newProfileId() =
    acquireUnused(Profile.Type.URL)
