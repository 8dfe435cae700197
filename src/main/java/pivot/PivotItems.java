/*
 * An indexed list of item names, each with a visibility flag that can be read and set.
 */
package pivot;

public interface PivotItems extends FieldSettings
{
  public String[] getItems();

  public int getItemCount();

  public boolean isVisible( int index );

  public void setVisibility( int index, boolean visibility );
}
