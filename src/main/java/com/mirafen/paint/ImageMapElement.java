package com.mirafen.paint;

/**
 * A part of an image map below the root: the name that the chart files give the map's nodes.
 */
public class ImageMapElement extends ImageMap {
}
