package com.dallatix.virtuallyyours.core.models

import com.dallatix.virtuallyyours.core.support.Db
import com.dallatix.virtuallyyours.core.support.str

/** A QR code of a path; its id is the input of "QRC" relations. */
data class QrCode(val id: Long, val scanInfo: String, val pathId: Long) {

    object QueryManager {
        /** The code whose scan text is [code] (lowest id), or null. */
        fun getQrcodeFromScaninfo(code: String): QrCode? =
            Db.query("SELECT id, scan_info, path_id FROM qr_code WHERE scan_info = ? ORDER BY id", code) {
                QrCode(it.getLong(0), it.str(1), it.getLong(2))
            }.firstOrNull()
    }
}
