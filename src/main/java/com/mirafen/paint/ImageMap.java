package com.mirafen.paint;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of where the parts of a painted image lie, such as the legend, the plot, each series and
 * each data point of a chart, for an HTML image map. The root is made ready by init before a
 * paint; painters add a child, an ImageMapElement, for each part they paint and give it the
 * part's outline.
 * Coordinates are kept as painted and given back relative to the origin of the image.
 */
public class ImageMap {

	/** A kind of part of an image. */
	public static class EElementType {

		private final String name;

		public EElementType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String toString() {
			return name;
		}
	}

	private ImageMap parent;
	private EElementType type;
	private int index;
	private String name;
	private String urlAttribute;
	private String nameAttribute;
	private int originX;
	private int originY;
	private final PolyPath coordinates = new PolyPath();
	private final List<String> pointRoles = new ArrayList<String>();
	private int indexAttribute = -1;
	private final List<ImageMapElement> children = new ArrayList<ImageMapElement>();

	/** Empties the map for a new paint whose image starts at the device position given. */
	public void init(int originX, int originY) {
		this.originX = originX;
		this.originY = originY;
		children.clear();
		coordinates.reset();
		pointRoles.clear();
	}

	public ImageMap getParent() {
		return parent;
	}

	public EElementType getType() {
		return type;
	}

	/** The part's number among the parts of its kind under the same parent, from 0. */
	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Adds a part of the kind under this one and returns it; its name is that of its kind until set. */
	public ImageMapElement addChild(EElementType type) {
		ImageMapElement child = new ImageMapElement();
		child.setType(type);
		return addChild(child);
	}

	/**
	 * Adds a part that the caller made (its kind set) under this one, numbered among the parts of
	 * its kind; returns it.
	 */
	public ImageMapElement addChild(ImageMapElement child) {
		ImageMap node = child;
		node.parent = this;
		node.index = 0;
		for (ImageMap c : children) {
			if (c.type == node.type) {
				node.index++;
			}
		}
		children.add(child);
		return child;
	}

	/** Sets the kind of the part; its name becomes that of the kind. */
	public void setType(EElementType type) {
		this.type = type;
		this.name = type.getName();
	}

	public int getChildCount() {
		return children.size();
	}

	public ImageMapElement getChild(int i) {
		return children.get(i);
	}

	/** The outline of the part is the rectangle. */
	public void setCoordinates(Bounds bounds) {
		coordinates.reset();
		pointRoles.clear();
		coordinates.addPoint(bounds.x, bounds.y);
		coordinates.addPoint(bounds.x + bounds.width, bounds.y);
		coordinates.addPoint(bounds.x + bounds.width, bounds.y + bounds.height);
		coordinates.addPoint(bounds.x, bounds.y + bounds.height);
	}

	/** The outline of the part is the polygon. */
	public void setCoordinates(java.awt.Polygon polygon) {
		coordinates.reset();
		pointRoles.clear();
		for (int i = 0; i < polygon.npoints; i++) {
			coordinates.addPoint(polygon.xpoints[i], polygon.ypoints[i]);
		}
	}

	/**
	 * Adds a point of a part that is not outlined by a polygon, such as the center of a pie and
	 * the point giving its radii; the role names the point. With reset the earlier points go.
	 */
	public void addCoordinates(int x, int y, String role, boolean reset) {
		if (reset) {
			coordinates.reset();
			pointRoles.clear();
		}
		coordinates.addPoint(x, y);
		pointRoles.add(role);
	}

	/** The role of the point at the index, for points added by addCoordinates; else null. */
	public String getPointRole(int i) {
		return i < pointRoles.size() ? pointRoles.get(i) : null;
	}

	/** The number by which the HTML area refers to the part, such as its series; -1 for none. */
	public int getIndexAttribute() {
		return indexAttribute;
	}

	public void setIndexAttribute(int index) {
		indexAttribute = index;
	}

	/** The outline of this part, relative to the origin of the image. */
	public PolygonCoords getCoordinates() {
		ImageMap root = this;
		while (root.parent != null) {
			root = root.parent;
		}
		PolygonCoords result = new PolygonCoords();
		for (int i = 0; i < coordinates.npoints; i++) {
			result.addPoint(coordinates.xpoints[i] - root.originX, coordinates.ypoints[i] - root.originY);
		}
		return result;
	}

	/**
	 * The part of the kind and name, searched among the children and then their children in turn;
	 * null when there is none.
	 */
	public ImageMapElement getElement(EElementType type, String name) {
		for (ImageMapElement c : children) {
			if (c.getType() == type && (name == null ? c.getName() == null : name.equals(c.getName()))) {
				return c;
			}
		}
		for (ImageMapElement c : children) {
			ImageMapElement found = c.getElement(type, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The part of the kind with the number among its kind; null when there is none. */
	public ImageMapElement getElement(EElementType type, int index) {
		for (ImageMapElement c : children) {
			if (c.getType() == type && c.getIndex() == index) {
				return c;
			}
		}
		for (ImageMapElement c : children) {
			ImageMapElement found = c.getElement(type, index);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public PolygonCoords getCoordinates(EElementType type, String name) {
		return getElement(type, name).getCoordinates();
	}

	public PolygonCoords getCoordinates(EElementType type, int index) {
		return getElement(type, index).getCoordinates();
	}

	/** The link that the parts of the map lead to. */
	public String getUrlAttribute() {
		return urlAttribute;
	}

	public void setUrlAttribute(String url) {
		urlAttribute = url;
	}

	/** The name of the map element in the HTML page. */
	public String getNameAttribute() {
		return nameAttribute;
	}

	public void setNameAttribute(String name) {
		nameAttribute = name;
	}
}
