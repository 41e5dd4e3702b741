package com.dallatix.virtuallyyours.core.models

import com.dallatix.virtuallyyours.core.support.Db
import com.dallatix.virtuallyyours.core.support.str

/** A point of interest and its categories, in CMS order. */
data class Poi(val id: Long, val categoryPoi: List<CategoryPoi>) {

    object QueryManager {
        /** Never null: an unknown id gives a POI with no category. */
        fun getPoi(id: Long): Poi = Poi(id, Db.query(
            "SELECT c.id, c.tag FROM poi_category pc JOIN category_poi c ON c.id = pc.category_id WHERE pc.poi_id = ? ORDER BY pc.rowid", id
        ) { CategoryPoi(it.getLong(0), it.str(1)) })
    }
}
