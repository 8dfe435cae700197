/*
 * Wraps a ConditionalFormat and exposes its cell format, type, operator and two formulas through
 * short constants and delegating calls. The formula methods take the anchor as column then row and
 * pass it on as row then column.
 */
package com.mirafen;

import com.mirafen.ss.ConditionalFormat;

public class ConditionFormat {

    /**
     * Values for setType and getType; they pass to the wrapped ConditionalFormat unchanged, with
     * no range check here.
     */
    public static final short TypeNone = 0;
    public static final short TypeCell = 1;
    public static final short TypeFormula = 2;
    
    /**
     * Operator values for setOperator and getOperator, also handed to the wrapped format without
     * checks.
     */
    public static final short OperatorNone = 0;
    public static final short OperatorBetween = 1;
    public static final short OperatorNotBetween = 2;
    public static final short OperatorEqual = 3;
    public static final short OperatorNotEqual = 4;
    public static final short OperatorGreaterThan = 5;
    public static final short OperatorLessThan = 6;
    public static final short OperatorGreaterThanOrEqual = 7;
    public static final short OperatorLessThanOrEqual = 8;


    private ConditionalFormat conditionalFormat;
    
    ConditionFormat( ConditionalFormat conditionFormat)
    {
        this.conditionalFormat = conditionFormat;
    }

    ConditionalFormat getConditionalFormat(){ return this.conditionalFormat; }
    
    public CellFormat getCellFormat()
    {
       // A new CellFormat wrapper is built around the wrapped format's current cell format on
       // every call, so two calls return distinct wrappers.
       return new CellFormat(this.conditionalFormat.getCellFormat());
    }
    
    public void setCellFormat( CellFormat cellFormat)
    throws Exception
    {
        this.conditionalFormat.setCellFormat(cellFormat.getFormat());
    }
    
    public short getType()
    {
        return this.conditionalFormat.getType();
    }
    
    public void setType( short type)
    {
        this.conditionalFormat.setType(type);
    }
    
    public short getOperator()
    {
        return this.conditionalFormat.getOperator();
    }
    
    public void setOperator( short conditionOp)
    {
        this.conditionalFormat.setOperator( conditionOp);
    }

    public String getFormula1( int colAnchor, int rowAnchor)
    throws Exception
    {
       // The anchor is reordered on the way through: for colAnchor 2 and rowAnchor 5 the wrapped
       // format receives (5, 2).
       return this.conditionalFormat.getFormula1(rowAnchor, colAnchor);
    }
    
    public void setFormula1( String formula1, int colAnchor, int rowAnchor)
    throws Exception
    {
        this.conditionalFormat.setFormula1( formula1, rowAnchor, colAnchor);
    }

    public String getFormula2( int colAnchor, int rowAnchor)
    throws Exception
    {
        return this.conditionalFormat.getFormula2(rowAnchor, colAnchor);
    }
    
    public void setFormula2( String formula1, int colAnchor, int rowAnchor)
    throws Exception
    {
        // The string, whatever its parameter name, goes to setFormula2, with the anchor reordered
        // to row then column as in the other formula methods.
        this.conditionalFormat.setFormula2( formula1, rowAnchor, colAnchor);
    }

}
