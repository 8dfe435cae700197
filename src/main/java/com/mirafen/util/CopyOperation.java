package com.mirafen.util;

/**
 * A copy strategy under the name the 002 sheet's copyEx takes it by.
 */
public abstract class CopyOperation extends CopyStrategy {
}
