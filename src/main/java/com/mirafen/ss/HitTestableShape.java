/*
 * Copyable shapes exposing width, height and a point hit test.
 */
package com.mirafen.ss;

import com.mirafen.util.Copyable;

public interface HitTestableShape extends Copyable{
	public int getWidth();
	public int getHeight();
	public boolean hit(int x, int y);
}
