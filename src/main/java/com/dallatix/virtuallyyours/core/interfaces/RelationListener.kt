package com.dallatix.virtuallyyours.core.interfaces

import com.dallatix.virtuallyyours.core.models.Gallery
import com.dallatix.virtuallyyours.core.models.Relation
import com.dallatix.virtuallyyours.core.models.Sheet

/** Receives the outputs of the relations Relation.getEntryPoint / inputFound activate. */
open class RelationListener {
    open fun activateSheet(sheet: Sheet, relation: Relation) {}
    open fun activateGallery(gallery: Gallery, relation: Relation) {}
}
