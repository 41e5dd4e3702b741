package com.dallatix.virtuallyyours.core.models

import android.database.Cursor
import com.dallatix.virtuallyyours.core.interfaces.RelationListener
import com.dallatix.virtuallyyours.core.support.Db
import com.dallatix.virtuallyyours.core.support.longOrNull
import com.dallatix.virtuallyyours.core.support.str

/**
 * A link, within a path, from an input ("SHT_ITM" sheet item, "QRC" QR code) or the entry point
 * to an output ("SHT" sheet, "GAL" gallery); [idPoi] is -1 when it names no POI.
 */
data class Relation(
    val id: Long,
    val pathId: Long,
    val entryPoint: Boolean,
    val inputType: String?,
    val inputId: Long?,
    val outputType: String,
    val outputId: Long,
    val idPoi: Long
) {
    companion object {
        private const val COLUMNS =
            "SELECT id, path_id, entry_point, input_type, input_id, output_type, output_id, poi_id FROM relation"

        private fun read(c: Cursor) = Relation(
            c.getLong(0), c.getLong(1), c.getLong(2) != 0L, c.getString(3), c.longOrNull(4),
            c.str(5), c.getLong(6), c.longOrNull(7) ?: -1L
        )

        /** Activates, in id order, the outputs of the entry-point relations of [pathId]. */
        fun getEntryPoint(pathId: Long, listener: RelationListener) =
            activate(Db.query("$COLUMNS WHERE path_id = ? AND entry_point = 1 ORDER BY id", pathId) { read(it) }, listener)

        /** Activates, in id order, the outputs of the relations of [pathId] with that input. */
        fun inputFound(inputId: Long, inputType: String, pathId: Long, listener: RelationListener) =
            activate(Db.query("$COLUMNS WHERE path_id = ? AND input_type = ? AND input_id = ? ORDER BY id", pathId, inputType, inputId) { read(it) }, listener)

        private fun activate(relations: List<Relation>, listener: RelationListener) {
            for (relation in relations) {
                when (relation.outputType) {
                    "SHT" -> Sheet.QueryManager.getSheet(relation.outputId)?.let { listener.activateSheet(it, relation) }
                    "GAL" -> Gallery.QueryManager.getGallery(relation.outputId)?.let { listener.activateGallery(it, relation) }
                }
            }
        }
    }
}
