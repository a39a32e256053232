/*
 * Wraps one List of TemplateGroup values; the val cannot be reassigned once constructed.
 */
package com.landarix.mprinter.ui.encyclopedia.model

import com.landarix.mprinter.api.responder.TemplateGroup

data class GetTemplateDateEvent(val date: List<TemplateGroup>)
