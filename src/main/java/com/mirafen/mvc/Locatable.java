package com.mirafen.mvc;

/**
 * Something with a place in a view: the pointer position of a mouser or controller part.
 */
public interface Locatable {

	int getX();

	int getY();
}
