package com.mirafen.mvc;

/**
 * Marks the classes that give the views and controllers shared, stateless helpers (such as the
 * chart limits and check methods); it declares nothing of its own.
 */
public interface StatelessHelper
{
}
