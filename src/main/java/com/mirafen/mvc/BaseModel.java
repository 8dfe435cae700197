package com.mirafen.mvc;

/**
 * A model of the views, such as a book or the model of a control.
 */
public interface BaseModel extends Model {
}
