/*
 * Holds one profile's identity, source URI, update interval and active flag.
 */
package com.github.kr328.clash.service.model

import android.net.Uri

data class Profile(
    val id: Long,
    val name: String,
    val type: Type,
    val uri: Uri,
    val interval: Long,
    val active: Boolean
) {
    enum class Type { URL }
}
