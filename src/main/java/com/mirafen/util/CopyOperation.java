package com.mirafen.util;

/**
 * A copy strategy under the name com.mirafen.ss.Sheet's copyEx takes it by.
 */
public abstract class CopyOperation extends CopyStrategy {
}
