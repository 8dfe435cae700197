package com.mirafen.mvc;

/**
 * Marks the objects that follow the pointer while the user drags or draws in a view (the drag
 * feedback of a chart part, the drawer of a shape being drawn); it declares nothing of its own.
 */
public interface Interactive
{
}
