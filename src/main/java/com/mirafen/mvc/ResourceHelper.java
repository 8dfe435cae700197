package com.mirafen.mvc;

import com.mirafen.util.CellGroup;
import com.mirafen.util.LocalizedResources;

/**
 * The resources of the view parts (the pictures of the sheet tabs) for the UI locale of a group.
 * The resource data are not part of this build, so each id in the table's range reads as empty.
 */
public class ResourceHelper extends LocalizedResources {

	private static final int classGroupId = nextClassGroupId();

	public ResourceHelper() {
		super(classGroupId);
	}

	/** The resources of the group's UI locale (the default locale for no group). */
	public static ResourceHelper getResources(CellGroup group) {
		return (ResourceHelper) getInstance(ResourceHelper.class, group != null ? group.getUILocale() : 0);
	}

	public String getResourceData(int id) {
		return id >= (1 << 30) ? "" : null;
	}
}
