/*
 * Declares a client that can supply a drawing host for painting.
 */
package com.mirafen.drawing;

public abstract interface ClientPainterProvider extends com.mirafen.mvc.Client
{
  public abstract DrawingHost getClientPainter();
}
