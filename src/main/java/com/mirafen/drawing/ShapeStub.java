/*
 * A final StubBase subclass for shapes that adds no members.
 */
package com.mirafen.drawing;

import com.mirafen.util.StubBase;

final public class ShapeStub extends StubBase
{
	

}
