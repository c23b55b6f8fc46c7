/*
 * The notice reply's data: notice text and link, update details and start-image values, each with
 * a default.
 */
package com.github.kr328.clash.model

data class NoticeInfo(
    val title: String = "",
    val content: String = "",
    val url: String = "",
    val version_code: Int = 0,
    val description: String = "",
    val download: String = "",
    val bootstrap_show: String = "",
    val bootstrap_img: String = "",
    val bootstrap_url: String = ""
)
