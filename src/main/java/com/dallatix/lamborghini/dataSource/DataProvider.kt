/*
 * Builds the screen view models by walking the relation graph of a tagged path: the path's
 * entry-point sheet, then each of its items resolved to a sheet, then each of that sheet's items
 * resolved to a gallery. Each step is a RelationListener callback that writes into a model or a
 * local captured by the enclosing builder. Each builder returns whatever those callbacks have
 * written by the time the call chain returns. Language and QR lookups go straight to the query
 * managers.
 */
package com.dallatix.lamborghini.dataSource

import com.dallatix.lamborghini.support.AppMediaSource
import com.dallatix.virtuallyyours.core.interfaces.RelationListener
import com.dallatix.virtuallyyours.core.models.Gallery
import com.dallatix.virtuallyyours.core.models.Language
import com.dallatix.virtuallyyours.core.models.Path
import com.dallatix.virtuallyyours.core.models.Poi
import com.dallatix.virtuallyyours.core.models.QrCode
import com.dallatix.virtuallyyours.core.models.Relation
import com.dallatix.virtuallyyours.core.models.CategoryPoi
import com.dallatix.virtuallyyours.core.models.Sheet

/**
 * Holds no fields, so every getter starts from fresh models and repeated calls rebuild everything.
 */
object DataProvider {

    /**
     * Fills title and subtitle from the second-level sheets and the two image strips from their
     * galleries. With several second-level sheets the last one's title and subtitle remain, and a
     * later gallery with the same tag replaces an earlier strip.
     */
    fun getHomeViewModel(): HomeViewModel {
        val model = HomeViewModel()
        val pathFromTag = Path.QueryManager.getPathFromTag("path-intro")
        // Only activateSheet and activateGallery are overridden, so any other kind of activation
        // is left to RelationListener's own handlers.
        Relation.getEntryPoint(pathFromTag.id, object : RelationListener() {
            override fun activateSheet(sheet: Sheet, relation: Relation) {
                sheet.sheetItemList.forEach { sheetItem ->
                    Relation.inputFound(sheetItem.id, "SHT_ITM", pathFromTag.id, object : RelationListener() {
                        override fun activateSheet(sheet: Sheet, relation: Relation) {
                            model.title = sheet.toLanguage.title
                            model.subtitle = sheet.toLanguage.subtitle
                            sheet.sheetItemList.forEach { sheetItem ->
                                Relation.inputFound(sheetItem.id, "SHT_ITM", pathFromTag.id, object : RelationListener() {
                                    override fun activateGallery(gallery: Gallery, relation: Relation) {
                                        // A fresh list per gallery, so items from different
                                        // galleries never mix.
                                        val itemViewModelList = arrayListOf<GalleryItemViewModel>()
                                        gallery.galleryItemList.forEach { galleryItem ->
                                            val id = galleryItem.id
                                            val title = galleryItem.toLanguage.title
                                            val subtitle = galleryItem.toLanguage.subtitle
                                            val description = galleryItem.toLanguage.description
                                            // A gallery item without a media file still becomes an
                                            // entry, built from an empty file name.
                                            val imageFileName = AppMediaSource.appendDataDir(galleryItem.toLanguage.mediaFile?.fileName ?: "")
                                            val itemViewModel = GalleryItemViewModel(id, title, subtitle, description, imageFileName)
                                            itemViewModelList.add(itemViewModel)
                                        }
                                        // Galleries with any other tag are built and then dropped.
                                        if (gallery.tag == "poi-gallery-top") {
                                            model.topImages = GalleryViewModel(itemViewModelList)
                                        } else if (gallery.tag == "poi-gallery-bottom") {
                                            model.bottomImages = GalleryViewModel(itemViewModelList)
                                        }
                                    }
                                })
                            }
                        }
                    })
                }
            }
        })
        return model
    }

    /**
     * Maps each available language to its id, code and description, keeping the query's order; an
     * empty query gives an empty list.
     */
    fun getLanguages(): List<LanguageItemViewModel> {
        val languageList = Language.QueryManager.getAllAvailableLanguages()
        val languageViewModelList = mutableListOf<LanguageItemViewModel>()
        languageList.forEach { language ->
            val languageViewModel = LanguageItemViewModel(language.id, language.code, language.description)
            languageViewModelList.add(languageViewModel)
        }
        return languageViewModelList
    }

    fun getSheetViewModel(): SheetViewModel {
        // Collects one entry per second-level sheet reached from the official path's entry point,
        // in the order the callbacks arrive.
        val model = SheetViewModel(arrayListOf())
        val pathFromTag = Path.QueryManager.getPathFromTag("path-official")
        Relation.getEntryPoint(pathFromTag.id, object : RelationListener() {
            override fun activateSheet(sheet: Sheet, relation: Relation) {
                sheet.sheetItemList.forEach { sheetItem ->
                    Relation.inputFound(sheetItem.id, "SHT_ITM", pathFromTag.id, object : RelationListener() {
                        override fun activateSheet(sheet: Sheet, relation: Relation) {
                            // Reset for each sheet. Every gallery item overwrites it, so the last
                            // media file of the last gallery wins, and it stays empty if no
                            // gallery is activated.
                            var audioFile = ""
                            sheet.sheetItemList.forEach { sheetItem ->
                                Relation.inputFound(sheetItem.id, "SHT_ITM", pathFromTag.id, object : RelationListener() {
                                    override fun activateGallery(gallery: Gallery, relation: Relation) {
                                        gallery.galleryItemList.forEach { galleryItem ->
                                            audioFile = AppMediaSource.appendDataDir(galleryItem.toLanguage.mediaFile?.fileName ?: "")
                                        }
                                    }
                                })
                            }
                            // The POI comes from the relation that activated this sheet, and only
                            // its first category decides the floor.
                            val poi = Poi.QueryManager.getPoi(relation.idPoi)
                            val categoryPoi = poi.categoryPoi.firstOrNull()
                            // -1L is passed when the POI has no category.
                            val floor = CategoryPoi.QueryManager.getCategoryPoi(categoryPoi?.id ?: -1L)
                            // Floor is ZERO only for a category tagged "floor-0"; every other tag
                            // gives FIRST. When the sheet has no media file, the image is built
                            // from an empty name and the URL argument is empty.
                            val sheetItemViewModel = SheetItemViewModel(
                                    sheet.id,
                                    sheet.toLanguage.title,
                                    sheet.toLanguage.subtitle,
                                    sheet.toLanguage.description,
                                    audioFile,
                                    AppMediaSource.appendDataDir(sheet.toLanguage.mediaFile?.fileName ?: ""),
                                    sheet.toLanguage.mediaFile?.pathUrl ?: "",
                            if (floor.tag == "floor-0") Floor.ZERO else Floor.FIRST)
                            model.itemViewModelList.add(sheetItemViewModel)
                        }
                    })
                }
            }
        })
        return model
    }

    /**
     * Unlike the home model, the strips live in locals shared across all second-level sheets. A
     * sheet with no gallery of a given tag therefore reuses the strip left by an earlier sheet.
     */
    fun getBoutiqueViewModel(): BoutiqueViewModel {
        // Assigned once per second-level sheet, so the last one wins; the return reads it, which
        // throws if no such sheet was activated.
        lateinit var boutiqueViewModel: BoutiqueViewModel
        var topImages = GalleryViewModel(arrayListOf())
        var bottomImages = GalleryViewModel(arrayListOf())
        val pathFromTag = Path.QueryManager.getPathFromTag("path-boutique")
        Relation.getEntryPoint(pathFromTag.id, object : RelationListener() {
            override fun activateSheet(sheet: Sheet, relation: Relation) {
                sheet.sheetItemList.forEach { sheetItem ->
                    Relation.inputFound(sheetItem.id, "SHT_ITM", pathFromTag.id, object : RelationListener() {
                        override fun activateSheet(sheet: Sheet, relation: Relation) {
                            sheet.sheetItemList.forEach { sheetItem ->
                                Relation.inputFound(sheetItem.id, "SHT_ITM", pathFromTag.id, object : RelationListener() {
                                    override fun activateGallery(gallery: Gallery, relation: Relation) {
                                        val itemViewModelList = arrayListOf<GalleryItemViewModel>()
                                        gallery.galleryItemList.forEach { galleryItem ->
                                            val id = galleryItem.id
                                            val title = galleryItem.toLanguage.title
                                            val subtitle = galleryItem.toLanguage.subtitle
                                            val description = galleryItem.toLanguage.description
                                            val imageFileName = AppMediaSource.appendDataDir(galleryItem.toLanguage.mediaFile?.fileName ?: "")
                                            val itemViewModel = GalleryItemViewModel(id, title, subtitle, description, imageFileName)
                                            itemViewModelList.add(itemViewModel)
                                        }
                                        if (gallery.tag == "poi-gallery-top") {
                                            topImages = GalleryViewModel(itemViewModelList)
                                        } else if (gallery.tag == "poi-gallery-bottom") {
                                            bottomImages = GalleryViewModel(itemViewModelList)
                                        }
                                    }
                                })
                            }
                            // Built after this sheet's galleries are visited. The short text is
                            // the first top image's description, or empty when the top strip has
                            // no items.
                            boutiqueViewModel = BoutiqueViewModel(
                                    sheet.id,
                                    sheet.toLanguage.title,
                                    sheet.toLanguage.subtitle,
                                    topImages.itemViewModelList.firstOrNull()?.description ?: "",
                                    topImages,
                                    bottomImages,
                                    sheet.toLanguage.description)
                        }
                    })
                }
            }
        })
        return boutiqueViewModel
    }

    /**
     * Returns the id of a sheet the scanned code leads to on the official path. Returns null when
     * no QR code matches the scan text or no sheet is activated; if several sheets are, the last
     * one wins.
     */
    fun getSheetIdFromQrCode(code: String): Long? {
        val codeQr = QrCode.QueryManager.getQrcodeFromScaninfo(code)
        var sheetId: Long? = null
        codeQr?.let {
            val pathFromTag = Path.QueryManager.getPathFromTag("path-official")
            // The QR code's own id is the input here, passed with "QRC" rather than the sheet-item
            // key used elsewhere.
            Relation.inputFound(codeQr.id, "QRC", pathFromTag.id, object : RelationListener() {
                override fun activateSheet(sheet: Sheet, relation: Relation) {
                    sheetId = sheet.id
                }
            })
        }
        return sheetId
    }
}
