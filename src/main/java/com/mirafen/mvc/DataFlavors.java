package com.mirafen.mvc;

/**
 * A kind of data that the clipboard can carry: the class of the data and a name for it.
 */
public final class DataFlavors {

	public static final DataFlavors eStringFlavor = new DataFlavors(String.class, "Unicode String");
	public static final DataFlavors eImageFlavor = new DataFlavors(java.awt.Image.class, "Image");

	private final Class<?> representationClass;
	private final String presentation;

	public DataFlavors(Class<?> representationClass, String presentation) {
		this.representationClass = representationClass;
		this.presentation = presentation;
	}

	public Class<?> getRepresentationClass() {
		return representationClass;
	}

	public String getPresentation() {
		return presentation;
	}
}
