package com.mirafen.paint;

/**
 * The name that some files give FontRun.
 */
public class W_2 extends FontRun {
}
