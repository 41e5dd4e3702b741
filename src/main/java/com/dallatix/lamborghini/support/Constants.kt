/*
 * Holds shared constants: a notification request code, a bundle key, a geofence radius, path and
 * POI tag strings, and a map from region names to coordinates.
 */
package com.dallatix.lamborghini.support

import com.google.android.gms.maps.model.LatLng

object Constants {
    const val NOTIFICATION_REQUEST_CODE = 1
    const val PARCELABLE_VIEW_MODEL = "PARCELABLE_VIEW_MODEL"
    /**
     * The radius is a Float in metres.
     */
    const val GEOFENCE_RADIUS_IN_METERS = 3000f

    const val TAG_PATH_INTRO = "path-intro"
    const val TAG_PATH_OFFICIAL = "path-official"
    const val TAG_PATH_BOUTIQUE = "path-boutique"
    const val TAG_POI_CATEGORY_FLOOR_0 = "floor-0"

    const val TAG_POI_GALLERY_TOP = "poi-gallery-top"
    const val TAG_POI_GALLERY_BOTTOM = "poi-gallery-bottom"
    val REGIONS: HashMap<String, LatLng> = hashMapOf(
        "Lamborghini" to LatLng(44.659167, 11.124972)
    )
}
