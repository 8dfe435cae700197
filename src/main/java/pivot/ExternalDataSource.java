package pivot;

import com.mirafen.CellException;
import com.mirafen.util.StrategySharedObject;
import com.mirafen.util.StrategyCopyable;
import com.mirafen.util.StrategyCopyContext;
import com.mirafen.util.CopyItem;

/**
 * The source of a pivot cache built from external data: a connection of the workbook and the
 * command run on it. The records read with the workbook stay in the cache. This component opens no
 * database connections, so a refresh from the source fails with eExternalQueryFailed and leaves
 * the cache as it is.
 */
public class ExternalDataSource extends StrategySharedObject implements com.mirafen.ss.ReferenceBase
{
    private PivotCache cache;
    private String connectionId;
    private String command;

    public ExternalDataSource(String connectionId, String command)
    {
        this.connectionId = connectionId;
        this.command = command;
    }

    protected StrategyCopyable sharedNewInstance(StrategyCopyContext context)
    {
        return new ExternalDataSource(connectionId, command);
    }

    protected void sharedCopy(CopyItem source, StrategyCopyContext context)
    {
        ExternalDataSource src = (ExternalDataSource) source;
        connectionId = src.connectionId;
        command = src.command;
        super.sharedCopy(source, context);
    }

    public void setCache(PivotCache cache)
    {
        this.cache = cache;
        if (connectionId != null)
            cache.setConnectionID(connectionId);
    }

    public PivotCache getCache()
    {
        return cache;
    }

    public String getConnectionID()
    {
        return connectionId;
    }

    public String getCommand()
    {
        return command;
    }

    /**
     * 0 when both sources run the same command on the same connection, 1 otherwise.
     */
    public int compare(ExternalDataSource other, StrategyCopyContext context)
    {
        boolean same = (connectionId == null ? other.connectionId == null : connectionId.equals(other.connectionId))
                && (command == null ? other.command == null : command.equals(other.command));
        return same ? 0 : 1;
    }

    public void refresh(PivotCache target) throws CellException
    {
        throw new PivotSourceException(PivotSourceException.eExternalQueryFailed);
    }

    /**
     * After a workbook is read, the cache takes the connection the source names.
     */
    public void finishRead()
    {
        if (cache != null && connectionId != null)
            cache.setConnectionID(connectionId);
    }
}
