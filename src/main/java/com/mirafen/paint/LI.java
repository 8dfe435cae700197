package com.mirafen.paint;

/**
 * The name that some files give LineText.
 */
public class LI extends LineText {
}
