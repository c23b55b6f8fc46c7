/*
 * The core's proxy mode; each string matches Bridge's answer.
 */
package com.github.kr328.clash.core.model

data class General(val mode: Mode) {
    enum class Mode(val string: String) { DIRECT("direct"), GLOBAL("global"), RULE("rule") }
}
