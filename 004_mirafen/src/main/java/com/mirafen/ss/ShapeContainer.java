package com.mirafen.ss;

import com.mirafen.drawing.Shape;
import com.mirafen.drawing.V_2;
import com.mirafen.util.D_2;

public interface ShapeContainer extends V_2
{
	/**
	 * Both add methods signal failure by throwing D_2.
	 */
	public Shape addFormControl(HF type, TG anchor) throws D_2;
	public YF.API addChart(TG anchor) throws D_2;
}
