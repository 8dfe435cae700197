package com.mirafen.mvc;

/**
 * Base of the factories that hand a view the components it shows (text areas, popups, shape and
 * image adapters). It holds no state; each factory answers for itself what it makes.
 */
public abstract class ViewFactoryBase
{
}
