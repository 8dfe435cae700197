/*
 * Declares a contract that, given a Region, yields a resolver turning a FormulaTokenParser into
 * group or virtual names, either as name references or parsed formula elements, with a nested
 * creation listener.
 */
package com.mirafen.spreadsheet;


import com.mirafen.ss.Region;
public interface GroupingResolver {
  
    GroupingResolver resolve(Region region);
    
    com.mirafen.util.NameRef getGroupName(FormulaTokenParser notUserAddress);
    
    com.mirafen.util.NameRef getVirtualName(FormulaTokenParser notUserAddress);
    
    ParsedFormulaElement getParsedVirtualName(FormulaTokenParser lexer);
    
    ParsedFormulaElement getParsedGrouping(FormulaTokenParser lexer);
    
    /**
     * Receives each resolver passed to onCreate.
     */
    interface BuilderListener {
      void onCreate(GroupingResolver gr);
    }
    
}
