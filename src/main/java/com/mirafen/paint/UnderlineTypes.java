package com.mirafen.paint;

/**
 * The name that the workbook files give FontStyleSpec: the font style properties and the
 * underline styles.
 */
public interface UnderlineTypes extends FontStyleSpec {
}
