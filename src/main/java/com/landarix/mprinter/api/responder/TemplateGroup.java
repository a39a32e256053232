/*
 * Serializable bean pairing a group name with a list of ImgTemplate objects, filled either by the
 * two-argument constructor or by the setters.
 */
package com.landarix.mprinter.api.responder;

import java.io.Serializable;
import java.util.List;

public class TemplateGroup implements Serializable{
	
	private String templateGroupName;
	
	private List<ImgTemplate> imgTemplates;

	public String getTemplateGroupName() {
		return templateGroupName;
	}
	
	public void setTemplateGroupName(String templateGroupName) {
		this.templateGroupName = templateGroupName;
	}

	public List<ImgTemplate> getImgTemplates() {
		return imgTemplates;
	}

	/**
	 * Keeps the caller's list reference rather than a copy, so later changes to that list show
	 * through getImgTemplates.
	 */
	public void setImgTemplates(List<ImgTemplate> imgTemplates) {
		this.imgTemplates = imgTemplates;
	}

	public TemplateGroup() {
		super();
	}

	public TemplateGroup(String templateGroupName, List<ImgTemplate> imgTemplates) {
		super();
		this.templateGroupName = templateGroupName;
		this.imgTemplates = imgTemplates;
	}


	
	
	
}
