package com.mirafen;

/**
 * Holds no fields or methods; it is an empty class.
 */
class ImageEncoder$1
{
}
