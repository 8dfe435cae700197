/*
 * Chart plane backdrop that checks by identity whether it is the plot's floor, and uses that to
 * pick its copy kind and subkind and whether to register them.
 */
package C;

import app.chart.BackDrop;
import chart.ChartFormat;
import chart.ChartModel;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

public class PlaneBackDrop extends BackDrop {
    
    PlaneBackDrop(ChartModel chartModel){        
        super(chartModel);        
    }

    public CopyableNode newInstance(UndoContext uc) {        
        throw new UnsupportedOperationException();
    }

    public void copy(ArrayValue obj, UndoContext uc) {
        super.copy(obj, uc);
    }
    
    public void delete(){
        super.delete();
        // After the base delete, the chart model is marked dirty with flags 1536.
        notifyOwner();
    }
    
    void notifyOwner(){
        getModel().markDirty(1536);
    }
    
    protected void registerWith(ChartFormat chartFormat) {
        super.registerWith(chartFormat);
        if(isFloor()){
            // Only the floor registers its kind 23 and subkind 9; other planes keep the base
            // registration alone.
            chartFormat.objectTable.register(getCopyKind(), getCopySubKind());
        }        
    }
    
    //INTERNAL METHODS
    
    int getCopyKind(){
        return isFloor() ? 23 : 1;
    }
    
    int getCopySubKind(){
        return isFloor() ? 9 : 0;
    }
    
    private boolean isFloor(){
        return (Object) this == getModel().getPlot().getFloor();
    }

    private ChartModel getModel(){
        return (ChartModel) getChart();
    }
}
