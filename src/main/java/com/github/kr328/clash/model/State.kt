/*
 * The connection's three states, from stopped through connecting to connected.
 */
package com.github.kr328.clash.model

enum class State { STOPPED, CONNECTING, CONNECTED }
