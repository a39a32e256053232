package com.landarix.mprinter.ui.management.adpter

import com.landarix.mprinter.dialog.ExaminationFilterDialog

/**
 * The attribute filter list of AttributesFilterActivity: the same list as ExaminationFilterDialog's
 * (each attribute a header row followed by its values; a tapped value is that attribute's single
 * choice).
 */
typealias AttributesFilterAdapter = ExaminationFilterDialog.Adapter
