/*
 * Declares a three-step callback for reducing double values into an Argument result.
 */
package app.formula;

abstract class Accumulator{
   abstract void init ();
   abstract void enumerate(double value);
   abstract void finish(Argument result);
}
