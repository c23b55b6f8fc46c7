package com.github.kr328.clash.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class UserInfo(
    val true_name: String = "",
    val class_expire: String = "",
    @SerializedName("class") val classX: Int = 0,
    val defaultProxy: String = "",
    val pc_sub: String = "",
    val traffic: Traffic? = null
) : Serializable {
    data class Traffic(val total: Long = 0, val used: Long = 0) : Serializable

    // Read both as a call and as a property: true while some traffic is left.
    fun isResidualTraffic(): Boolean = traffic != null && traffic.total > traffic.used

    val isResidualTraffic: Boolean
        @JvmName("residualTraffic") get() = isResidualTraffic()
}
