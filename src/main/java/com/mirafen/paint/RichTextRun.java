package com.mirafen.paint;

/**
 * The name that some files give FontRun.
 */
public class RichTextRun extends FontRun {
}
