/*
 * A plain, non-parcelable holder of an id, a language code and its description.
 */
package com.dallatix.lamborghini.dataSource

data class LanguageItemViewModel(
    val id: Long,
    val code: String,
    val description: String,
)
