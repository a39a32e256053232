/*
 * Holds a nullable Record and a nullable String position, so either may be absent.
 */
package com.landarix.mprinter.ui.encyclopedia.model

import com.landarix.mprinter.api.responder.Record

data class UpdateLabelRecordEvent(val record: Record?, val recordPosition: String?)
