package pivot;

abstract class PivotFilter
{

}
