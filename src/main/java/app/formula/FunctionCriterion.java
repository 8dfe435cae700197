package app.formula;

import app.filter.Database;
import com.mirafen.util.CellGroup;

/**
 * A condition of the criteria range of a database function (DSUM, DCOUNT and the like). It
 * tests the rows as a filter's condition does; CriteriaExtractor makes these when the query is a
 * function's, and reads the criteria headers for them as a function does.
 */
class FunctionCriterion extends CriteriaCondition
{
    FunctionCriterion(Database database, CellGroup group)
    {
        super(database, group);
    }
}
