/*
 * Holds two int values, set by the constructor and read directly.
 */
package com.mirafen.ss;

import com.mirafen.util.ArrayUtil;

@SuppressWarnings("serial")
class IntPair extends ArrayUtil {
	
	int first, second;
	IntPair(int first, int second){
		this.first = first;
		this.second = second;
	}
}
