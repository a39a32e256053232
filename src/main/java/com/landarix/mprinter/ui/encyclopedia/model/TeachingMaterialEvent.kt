/*
 * Pairs a TeachingMaterial with a TeachingMaterial.Book; both are required and non-null.
 */
package com.landarix.mprinter.ui.encyclopedia.model

import com.landarix.mprinter.api.responder.TeachingMaterial

data class TeachingMaterialEvent(
    val teachingMaterial: TeachingMaterial,
    val book: TeachingMaterial.Book,
)
