/*
 * The floor a sheet item is shown on, chosen from its category tag.
 */
package com.dallatix.lamborghini.dataSource

enum class Floor {
    ZERO,
    FIRST
}
