/*
 * Connects a client view's drawing view, drawing group and controller to shape operations: adding,
 * finding, grouping, selecting, text editing and clipboard work. The outer class holds the
 * operations and forwards most of them to the active drawing, the view's selection or the
 * controller, running checkAllowNewShapes before the calls that create shapes. The inner API class
 * is the public DrawingModel face: each call takes the drawing group's lock, delegates to the
 * outer class or the view, converts results to their API objects, and releases the lock in a
 * finally block. Copying is not supported, because newInstance and copy always throw.
 */
package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.util.StrategyCopyableBase;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

import java.io.InputStream;

/**
 * The implementation of the drawing model. 
 */
public class 
	DrawingModelImpl
	extends		StrategyCopyableBase
{
	/**
	 * These three are read from the client view's drawing view in the constructor.
	 */
	public DrawingGroup			m_dgg;
	public DrawingView				m_view;
	public DrawingController	m_dgController;

	// backpointer to the view's drawing view client for the view.
	public ClientView		m_clientView;
	
	private API		api;
	
	public DrawingModelImpl( ClientView aClientView )
	{
		m_clientView = aClientView;
		
		// The client view's lock is held while the view, group and controller are read and the API
		// is built, and it is released in finally even if one of those steps throws.
		aClientView.getLock();
		try
		{
			m_view = m_clientView.getDrawingView();
			
			m_dgg = m_view.drawingGroup;
			
			// The view's controller is cast to DrawingController; any other controller type fails
			// here with ClassCastException, and the lock is still released.
			m_dgController = ( DrawingController )m_view.getController();
			
			createAPI();
		}
		finally
		{
			m_clientView.releaseLock();
		}
	}
    
	public final Copyable newInstance( ComputeContext map ) 
	{
		// Always throws, so this model cannot be cloned through the Copyable strategy.
		throw new UnsupportedOperationException();
	}
	
	public final void copy( CopySource srcElement, ComputeContext map ) 
	{
		throw new UnsupportedOperationException();
	}
		
	public ShapeImpl addShape( short shapeType, ShapeRegion anchor ) 
		throws CellException
	{
		// Throws CellException when the active drawing client disallows new shapes, before any
		// shape is made.
		m_clientView.getActiveDrawingClient().checkAllowNewShapes();

		// The shape goes into whichever drawing is active on the client view at the time of the
		// call.
		return m_clientView.getActiveDrawing().addAutoShape( shapeType, anchor );
	}

	/**
	 * Unlike addShape, picture insertion runs no checkAllowNewShapes here.
	 */
	public ShapeImpl addPicture( byte[] pictureData, ShapeRegion anchor ) 
		throws CellException
	{
		return m_clientView.getActiveDrawing().addPicture( pictureData, anchor );
	}

	public ShapeImpl addPicture( InputStream pictureData, ShapeRegion anchor ) 
		throws CellException
	{
		return m_clientView.getActiveDrawing().addPicture( pictureData, anchor );
	}

	public void cancelDrawingMode() 
	{
		m_dgController.cancelDrawingMode();
	}
	
	public void createAPI()
	{
		this.api = new API();
	}
	
	public void drawShape( short shapeType ) 
		throws CellException
	{
		// The permission check runs first, so a disallowed shape kind never reaches the
		// controller.
		m_clientView.getActiveDrawingClient().checkAllowNewShapes();

		m_dgController.drawShape( shapeType );
	}	
			
	public APIObject getAPI()
	{
		return this.api;
	}
	
	public ShapeImpl groupShapes( ShapeRangeImpl selection ) 
		throws com.mirafen.util.ShapeOperationException, CellException
	{
		return selection.groupShapes( m_view );
	}

	public boolean isAllowNewShapes()
	{
		// Turns checkAllowNewShapes into a boolean; any Throwable, not only CellException, reads
		// as false.
		try
		{
			m_clientView.getActiveDrawingClient().checkAllowNewShapes();
			return true;
		}
		catch ( Throwable e )
		{
			return false;
		}
	}
    
    public boolean isDrawingMode()
    {
		// A non-negative mode type means drawing mode, so -1 reads as not drawing.
		return m_dgController.getDrawingModeType() >= 0; 
    }

	public short getDrawingModeShape()
	{
		return m_dgController.getDrawingModeShape();
	}
	
	public short getDrawingModeType()
	{
		return m_dgController.getDrawingModeType();
	}
	
	public boolean isSelectionMode()
	{
		return m_dgController.isSelectionMode();
	}
	
	public void setSelectionMode( boolean state )
	{
		 m_dgController.setSelectionMode( state );
	}

	public DrawingView  getView()
	{
		return m_view;
	}
	
    public static boolean canEditPaste( DrawingModelImpl drawing,
        com.mirafen.mvc.ClipboardAdapter clipboardAdapter )
    {
        return isValidClipboardForEditPaste( drawing, clipboardAdapter );
    }

    public static boolean isValidClipboardForEditPaste(
        DrawingModelImpl        drawing,
        com.mirafen.mvc.ClipboardAdapter      clipboardAdapter )
    {
        // With no drawing model, only the clipboard decides: a shape flavor or an image flavor
        // makes paste possible.
        if ( drawing == null )
        {
            return isClipboardSupported( clipboardAdapter );
        }

        return drawing.isValidClipboardForEditPaste();
    }

    private static boolean isClipboardSupported( com.mirafen.mvc.ClipboardAdapter clipboard )
    {
        return
            clipboard.isDataFlavorSupported( ShapeClipboardData.eShapeFlavor ) ||
            clipboard.isDataFlavorSupported( com.mirafen.mvc.DataFlavors.eImageFlavor );
    }

    public boolean canEditPaste()
    {
        // Paste needs both suitable clipboard content and permission for new shapes; the clipboard
        // is checked first.
        return
            isValidClipboardForEditPaste() &&
            this.isAllowNewShapes();
    }
    	
 	public boolean isValidClipboardForEditPaste()
    {
        // if no shapes were selected, check if clipboard contains pasteable
        // shapes.
        
        // if a textbox is being edited, the user will be pasting directly
        // into the textbox
        if ( isEditingTextbox() )
        {
			// While the single selected textbox is being edited, only string content counts,
			// because the paste goes into the text.
			return m_view.getAdapter().getClipboardAdapter().isDataFlavorSupported( com.mirafen.mvc.DataFlavors.eStringFlavor );
        }
        else 
        {
            // With nothing selected, shape paste is refused unless the client view allows it;
            // otherwise the shape or image flavor decides.
            if ( m_view.getSelection().getSelectionCount() <= 0 &&
                !m_view.clientView.canEditPasteShapes() )
            {
                return false;
            }

            return isClipboardSupported( m_view.getAdapter().getClipboardAdapter() );
        }
    }

	private boolean isEditingTextbox()
	{
		// True only when exactly one shape is selected and the client controller reports its m_ct
		// as the textbox in edit; with two shapes selected this is always false.
		SelectionManager selection = m_view.getSelection();
		
		return 
			selection.getSelectionCount() == 1
			&&
			m_view.getClientController().isEditTextbox( selection.getSelection(0).m_ct );
	}
	
	public Object getAPIObject( Object obj )
	{
		// A request for the controller maps to this model; any other object is resolved by the
		// view.
		if ( obj == m_dgController )
		{
			return this;
		}
		else
		{
			return m_view.getAPIObject( obj );
		}
	}
	
	public ShapeImpl regroupShapes( ShapeRangeImpl selection ) 
		throws com.mirafen.util.ShapeOperationException, CellException
	{
		return selection.regroupShapes( m_view );
	}

	public void ungroupShapes( ShapeRangeImpl selection ) 
		throws com.mirafen.util.ShapeOperationException, CellException
	{
		selection.ungroupShapes( m_view );
	}
    
	private UndoEdit createInsDelShapeEdit( int id )
	{
		// Returns null when the controller wants no undoable edit, and fireUndoableEdit then
		// passes that null on to the controller.
		if ( m_dgController.wantsUndoableEdit() )
		{
			return UndoEdit.getInsDelShapeEdit( m_view, id );
		}
		
		return null;
	}
	
	private void fireUndoableEdit( UndoEdit edit )
	{
		m_dgController.fireUndoableEdit( edit );
	}
    
    // inner-classes
    //
	public class API   implements DrawingModel
    {
        /**
         * The public anchor is turned into a ShapeRegion by the active drawing's client before
         * delegation, and the created ShapeImpl is returned as its API shape.
         */
        public Shape addShape( AutoShapeType shapeType, ShapeAnchor anchor ) throws CellException
        {
            this.getLock();
			try
			{
				return DrawingModelImpl.this.addShape( 
					shapeType.getValue(), 
					m_clientView.getActiveDrawing().getClient().getClientAnchor( null, anchor ) ).getAPI();
			}
			finally
			{
				this.releaseLock();
			}
        }
        
		public Shape addPicture( byte[] pictureData, ShapeAnchor anchor ) throws CellException
		{
			this.getLock();
			try
			{
				return DrawingModelImpl.this.addPicture( 
					pictureData, 
					m_clientView.getActiveDrawing().getClient().getClientAnchor( null, anchor ) ).getAPI();
			}
			finally
			{
				this.releaseLock();
			}
		}


		public Shape addPicture( InputStream pictureData, ShapeAnchor anchor ) throws CellException
		{
			this.getLock();
			try
			{
				return DrawingModelImpl.this.addPicture( 
					pictureData, 
					m_clientView.getActiveDrawing().getClient().getClientAnchor( null, anchor ) ).getAPI();
			}
			finally
			{
				this.releaseLock();
			}
		}

        public void cancelDrawingMode()
        {
            this.getLock();
			try
			{
				DrawingModelImpl.this.cancelDrawingMode();
			}
			finally
			{
				this.releaseLock();
			}
        }
        
        public void clearSelection()
        {
            this.getLock();
			try
			{
				m_view.getSelection().clearSelection();
			}
			finally
			{
				this.releaseLock();
			}
        }
        
        public void drawShape( AutoShapeType eShape ) throws CellException
        {
            this.getLock();
			try
			{
				DrawingModelImpl.this.drawShape( eShape.getValue() );
			}
			finally
			{
				this.releaseLock();
			}
        }

        public Shape findShape( int id )
        {
            this.getLock();
			try
			{
				return m_clientView.getActiveDrawing().findShape( id ).getAPI();
			}
			finally
			{
				this.releaseLock();
			}
        }

        public Shape findShape( String name ) throws com.mirafen.util.ObjectNotFoundException
        {
            this.getLock();
			try
			{
				ShapeImpl shape = m_clientView.getActiveDrawing().findShape( name );
                // An unknown name is reported as ObjectNotFoundException rather than returned as null.
                if ( shape == null )
                {
                    throw new com.mirafen.util.ObjectNotFoundException();
                }
                
                return shape.getAPI();
			}
			finally
			{
				this.releaseLock();
			}
        }
        
        public ShapeRange findShapes( int[] ids )
        {
            this.getLock();
			try
			{
				return m_clientView.getActiveDrawing().findShapes( ids ).getAPI();
			}
			finally
			{
				this.releaseLock();
			}
        }
        
        public ShapeRange getAllShapes()
        {
            this.getLock();
			try
			{
				return m_clientView.getActiveDrawing().getAllShapes().getAPI();
			}
			finally
			{
				this.releaseLock();
			}
        }
        
        /**
         * Every API method brackets its work between getLock and releaseLock on the drawing group,
         * releasing in finally so an exception does not leave the group locked.
         */
        public void getLock()
        {
			m_dgg.getLock();
        }
        
        public Shape getShape( int index )
        {
            this.getLock();
			try
			{
				return m_clientView.getActiveDrawing().getShape( index ).getAPI();
			}
			finally
			{
				this.releaseLock();
			}
        }
        
        public int getShapeCount() 
        {
            this.getLock();
			try
			{
				return m_clientView.getActiveDrawing().getShapeCount();
			}
			finally
			{
				this.releaseLock();
			}
        }

        public Shape groupShapes( ShapeRange selection ) throws com.mirafen.util.ShapeOperationException, CellException
        {
            this.getLock();
			try
			{
				// The range is converted to a ShapeRangeImpl and grouped in the view, then the new
				// group becomes the selection through setSelection, which takes the lock again
				// while this method still holds it.
				Shape groupedShape = ( DrawingModelImpl.this.groupShapes( ShapeRangeImpl.fromShapeRange( selection ) ) ).getAPI();
                
                // select the new shape
                this.setSelection( groupedShape );
                
                return groupedShape;
			}
			finally
			{
				this.releaseLock();
			}
        }

        public boolean isAllowNewShapes()
        {
            this.getLock();
			try
			{
				return DrawingModelImpl.this.isAllowNewShapes();
			}
			finally
			{
				this.releaseLock();
			}
        }
        
        public boolean isDrawingMode()
        {
            this.getLock();
			try
			{
				return DrawingModelImpl.this.isDrawingMode();
			}
			finally
			{
				this.releaseLock();
			}
        }
        
        public DrawingModelImpl getDrawingModelImpl()
        {
            return DrawingModelImpl.this;
        }
        
        public AutoShapeType getDrawingModeShape()
        	throws CellException
        {
            this.getLock();
			try
			{
				// Converts the controller's short shape code into an AutoShapeType through
				// ShapeUtils.
				return ShapeUtils.getEAutoShape( DrawingModelImpl.this.getDrawingModeShape() );
			}
			finally
			{
				this.releaseLock();
			}
        }
        
        public ShapeFlagValue getDrawingModeType()
        	throws CellException
        {
            this.getLock();
			try
			{
				// The mode type code is converted to a ShapeFlagValue through ShapeUtils.
				return ShapeUtils.getEShape( DrawingModelImpl.this.getDrawingModeType() );
			}
			finally
			{
				this.releaseLock();
			}
        }
        
        public ShapeRange getSelectedShapes()
        {
            this.getLock();
			try
			{
				// Builds a new ShapeRangeImpl from the view's selection manager on each call.
				return new ShapeRangeImpl( m_view.getSelection() ).getAPI();
			}
			finally
			{
				this.releaseLock();
			}
        }
            
        public boolean isSelectionMode()
        {
            this.getLock();
			try
			{
				return DrawingModelImpl.this.isSelectionMode();
			}
			finally
			{
				this.releaseLock();
			}
        }
        
        public Shape regroupShapes( ShapeRange selection ) 
        	throws com.mirafen.util.ShapeOperationException, ShapeException, CellException
        {
            this.getLock();
			try
			{
				// An empty range, or one that cannot regroup, is rejected with
				// eNotSupportedByObject before anything changes.
				if ( !selection.canRegroup() || selection.getShapeCount() == 0 )
				{
					throw new ShapeException( ShapeException.eNotSupportedByObject );
				}
					
				Shape groupedShape = 
						( DrawingModelImpl.this.regroupShapes( ShapeRangeImpl.fromShapeRange( selection ) ) ).getAPI();
				
				// select the shape
				this.setSelection( groupedShape );

                return groupedShape;
			}
			finally
			{
				this.releaseLock();
			}
        }
                
        public void releaseLock()
        {
			m_dgg.releaseLock();      
		}
        
        public void setSelection( Shape shape ) throws CellException
        {
            this.getLock();
			try
			{
				ShapeImpl si = ShapeImpl.fromShape( shape );
				
				// The current selection type is reused, and the client view checks the shape
				// against that type before it is selected.
				short sType = m_view.getSelection().getSelectionType();
				m_clientView.checkAllowSelection( si, sType );
					
				m_view.getSelection().setSelection( si, sType );
			}
			finally
			{
				this.releaseLock();
			}
        }
        
        public void setSelection( ShapeRange shapes ) throws com.mirafen.util.ShapeOperationException, CellException
        {
            this.getLock();
			try
			{
				short sType = m_view.getSelection().getSelectionType();
				
				// Walks the range from the last index down to 0 (for three shapes: 2, 1, 0),
				// checking and selecting each in turn. A rejection throws out of the loop after
				// the higher-index shapes have already been passed to setSelection.
				for ( int i = shapes.getShapeCount(); i --> 0; )
				{
					// Each shape in the range is converted to its ShapeImpl.
					ShapeImpl si = ShapeImpl.fromShape( shapes.getShape( i ) );
					
					m_clientView.checkAllowSelection( si, sType );
					
					m_view.getSelection().setSelection( si, sType );
				}
			}
			finally
			{
				this.releaseLock();
			}
        }
            
        public void setSelectionMode( boolean selectionMode )
        {
            this.getLock();
			try
			{
				DrawingModelImpl.this.setSelectionMode( selectionMode );
			}
			finally
			{
				this.releaseLock();
			}
        }
        
        public void ungroupShapes( ShapeRange selection ) 
        	throws com.mirafen.util.ShapeOperationException, ShapeException, CellException
        {
            this.getLock();
			try
			{
				// Only canUngroup is checked; unlike regroup, an empty range is not rejected here.
				if ( !selection.canUngroup() )
				{
					throw new ShapeException( ShapeException.eNotSupportedByObject );
				}
					
				DrawingModelImpl.this.ungroupShapes( ShapeRangeImpl.fromShapeRange( selection ) );
			}
			finally
			{
				this.releaseLock();
			}
        }
        
        public boolean isEditText( Shape shape )
        {
			this.getLock();
			try
			{
				ShapeImpl si = ShapeImpl.fromShape( shape );
			
				// Only a shape with a client textbox can be in text editing; the client controller
				// then decides from its m_ct.
				return (si.hasClientTextbox() &&
					m_view.getClientController().isEditTextbox( si.m_ct )); 
			}
			finally
			{
				this.releaseLock();
			}
        }
        
        public void endEditText( Shape shape ) throws com.mirafen.util.ShapeOperationException
        {
            this.getLock();
			try
			{
				// 	end the editing textbox within the shape
				ShapeImpl si = ShapeImpl.fromShape( shape );

				// A shape with no first view ref is left as it is, without an error.
				if ( si.getFirstViewRef() != null )
				{
					si.getFirstViewRef().getTextboxController().endEditTextbox();
				}
			}
			finally
			{
				this.releaseLock();
			}
        }
        
        public void startEditText( Shape shape ) throws CellException
        {
            this.getLock();
			try
			{
				// 	start the editing textbox within the shape
				ShapeImpl si = ShapeImpl.fromShape( shape );

				// check if allow selection
				m_view.clientView.checkAllowSelection( si, (short)5 );
				
				// The selection check with type 5 runs before this null check, so a disallowed
				// shape throws even when it has no view ref.
				if ( si.getFirstViewRef() != null )
				{
					si.getFirstViewRef().getTextboxController().startEditTextbox();
				}
			}
			finally
			{
				this.releaseLock();
			}
        }
        
        public boolean canEditCut()
        {
            this.getLock();
			try
			{
				// Cutting needs both permission for new shapes and a non-empty selection; both
				// helpers take the lock again while it is held here.
				return ( 
					isAllowNewShapes() &&
					canEditCopy() );
			}
			finally
			{
				this.releaseLock();
			}
        }
        
        public boolean canEditCopy() 
        {
            this.getLock();
            
			try
			{
				// Copy only needs at least one selected shape and runs no permission check.
				return ( 
					m_view.getSelection().getSelectionCount() > 0 );
			}
			finally
			{
				this.releaseLock();
			}
        }
    	
        public boolean canEditPaste()
        {
            this.getLock();
			try
			{
				return DrawingModelImpl.this.canEditPaste();
			}
			finally
			{
				this.releaseLock();
			}
        }
        
        
        public void editCut() throws com.mirafen.util.ShapeOperationException, CellException
        {
            this.getLock();
			try
			{
				// During textbox editing the text area handles the cut, and no undo edit is
				// created.
				if ( isEditingTextbox() )
				{
					m_view.getClientController().getEditTextboxArea().cut( null );
				}
				else
				{
					m_view.clientView.getActiveDrawingClient().checkAllowNewShapes();
			
					// The edit is made before the shapes are removed and fired only after the
					// clipboard is set; an exception in between means no edit is fired.
					UndoEdit edit = createInsDelShapeEdit(1073741826);
					
					ShapeClipboardData	transferable =
							new ShapeClipboardData( m_view );
					
					// remove shapes
					transferable.cut( m_view );
					
					// put transferable on clipboard
					m_view.getAdapter().getClipboardAdapter().setContents( transferable );
					
					fireUndoableEdit( edit );
				}
				
			}
			finally
			{
				this.releaseLock();
			}
        }
        
        public void editCopy() throws CellException
        {
            this.getLock();
			try
			{
				if ( isEditingTextbox() )
				{
					m_view.getClientController().getEditTextboxArea().copy( null );
				}
				else
				{
					// Shapes are copied without the new-shape permission check or the undo edit
					// that cut and paste use.
					ShapeClipboardData	transferable = new ShapeClipboardData( m_view );
					
					transferable.copy( m_view );
					
					// put transferable on clipboard
					m_view.getAdapter().getClipboardAdapter().setContents( transferable );
				}
			}
			finally
			{
				this.releaseLock();
			}
        }
        
        public void editPaste() throws CellException
        {
            this.getLock();
			try
			{
				if ( isEditingTextbox() )
				{
					m_view.getClientController().getEditTextboxArea().paste( null );
				}
				else
				{
					m_view.clientView.getActiveDrawingClient().checkAllowNewShapes();
			
					// As in editCut, the edit is made before the change and fired only after the
					// paste completes.
					UndoEdit edit = createInsDelShapeEdit(1073741827);
					
					com.mirafen.mvc.ClipboardAdapter clipboard = 
							m_view.getAdapter().getClipboardAdapter();
					
					// Shape data wins when both flavors are present; otherwise the content is read
					// as the image flavor and its bytes are pasted as a picture.
					if ( clipboard.isDataFlavorSupported( ShapeClipboardData.eShapeFlavor ) )
					{
						ShapeClipboardData transfer =
								( ShapeClipboardData )clipboard.getContents( 
									ShapeClipboardData.eShapeFlavor );
					
						transfer.paste( m_view );
					}
					else
					{
						// check for image in the clipboard
						com.mirafen.mvc.ImageClipboardData img = 
								( com.mirafen.mvc.ImageClipboardData )clipboard.getContents( 
									com.mirafen.mvc.DataFlavors.eImageFlavor );
						
						ShapeClipboardData.pasteImage( m_view, img.getImageBytes() );
					}
					
					fireUndoableEdit( edit );
				}
				
	      }
	      finally
	      {
	         this.releaseLock();
	      }
		}
	}
}
