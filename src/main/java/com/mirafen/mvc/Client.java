package com.mirafen.mvc;

/**
 * Marks an object that a view or printer draws for: drawing.ClientPainterProvider (the sheet
 * printer) extends it. It declares no members.
 */
public interface Client
{
}
