/*
 * Groups an index with a primary and a secondary PairList.
 */
package com.mirafen.ss;

import com.mirafen.util.ArrayUtil;

class PairedRanges extends ArrayUtil {

	int index;

	PairList primary = new PairList();

	PairList secondary = new PairList();

}
