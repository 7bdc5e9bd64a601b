/*
 * Enumerates four direction values: UP, DOWN, LEFT and RIGHT.
 */
package com.obranix.ogerfiles.core.emulation

enum class CButton { UP, DOWN, LEFT, RIGHT }
