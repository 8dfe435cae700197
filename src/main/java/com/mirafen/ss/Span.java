package com.mirafen.ss;

class Span
{
	int start;

	int end; // inclusive

	int startAux;

	int endAux;

	short stateBits;
	
	boolean active;

	boolean pageBreak; // a manual page break after the span (before the next index)

	int getLength()
	{
		return end - start + 1;
	}

	void copy(Span span)
	{
		start = span.start;
		end = span.end;
		startAux = span.startAux;
		endAux = span.endAux;
		stateBits = span.stateBits;
		active = span.active;
		pageBreak = span.pageBreak;

	}
}
