package com.dallatix.virtuallyyours.core.models

import com.dallatix.virtuallyyours.core.support.Db
import com.dallatix.virtuallyyours.core.support.str

/** A POI category, e.g. tag "floor-0". */
data class CategoryPoi(val id: Long, val tag: String) {

    object QueryManager {
        /** Never null: an unknown id (or -1) gives one with tag "". */
        fun getCategoryPoi(id: Long): CategoryPoi =
            Db.query("SELECT id, tag FROM category_poi WHERE id = ?", id) { CategoryPoi(it.getLong(0), it.str(1)) }
                .firstOrNull() ?: CategoryPoi(id, "")
    }
}
