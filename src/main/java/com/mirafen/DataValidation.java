package com.mirafen;

import com.mirafen.ss.DVRecord;

/**
 * Wraps a DVRecord; every getter and setter forwards straight to it. The type, error-style and
 * operator constants reuse the same small integers; eAny, eStop and eBetween are all 0. So a value
 * alone does not tell which setter it belongs to.
 */
public class DataValidation
{
    /**
     * Data validation type of nothing.  Constant for setType().
     */
    public static int eAny = 0;
    
    /**
     * Data validation type of the integer.  Constant for setType().
     */
    public static int eInteger = 1;
        
    /**
     * Data validation type of the decimal.  Constant for setType().
     */
    public static int eDecimal = 2;
    
    /** 
     * Data validation type of the user.  Constant for setType().
     */
    public static int eUser = 3;
    
    /**
     * Data validation type of the date.  Constant for setType().
     */
    public static int eDate = 4;
            
    /** 
     * Data validation type of the time.  Constant for setType().
     */
    public static int eTime = 5;
       
    /** 
     * Data validation type of the text length.  Constant for setType().
     */
    public static int eTextLength = 6;
    
    /** 
     * Data validation type of the formula.  Constant for setType().
     */
    public static int eFormula = 7;

    /** 
     * Data validation error style of the stop.  Constant for setErrorStyle().
     */
    public static int eStop = 0; 

    /** 
     * Data validation error style of the warning.  Constant for setErrorStyle().
     */
    public static int eWarning = 1; 

    /** 
     * Data validation error style of the information.  Constant for setErrorStyle().
     */
    public static int eInfo = 2; 
       
    /**
     * Data validation relation type of the between.  Constant for setOperator().
     */
    public static int eBetween = 0;
    
    /** 
     * Data validation relation type of the not between.  Constant for setOperator().
     */
    public static int eNotBetween = 1;
    
    /** 
     * Data validation relation type of the equal.  Constant for setOperator().
     */
    public static int eEqual = 2;
    
    /**
     * Data validation relation type of the not equal.  Constant for setOperator().
     */
    public static int eNotEqual = 3;
      
    /**
     * Data validation relation type of the greater.  Constant for setOperator().
     */
    public static int eGreater = 4;
    
    /** 
     * Data validation relation type of the less.  Constant for setOperator().
     */
    public static int eLess = 5;
    
    /** 
     * Data validation relation type of the greater or equal.  Constant for setOperator().
     */
    public static int eGreaterOrEqual = 6;
    
    /** 
     * Data validation relation type of the less or eqaul.  Constant for setOperator().
     */
    public static int eLessOrEqual = 7; 
    
    
	
   /**
    * The only state of this class; changes made through this wrapper are changes to the record.
    */
   private DVRecord record;

    DataValidation( DVRecord record)
    {
        this.record = record;
    }
    
    DVRecord getValidationImpl(){ return this.record; }
    
	///////////////////////////////////////////////////////////////////
	//
	// purpose: Gets the type of cell data this validation will check.
	// parms:   None
	// retval:  Type of data
	//
	public int getType(){
		return this.record.getType();
	}

	///////////////////////////////////////////////////////////////////
	//
	// purpose: Sets the type of cell data this validation will check.
	// parms:   type of cell data to check
	// retval:  None
	//
	public void setType(int type){
		// Expects one of the type constants, eAny (0) through eFormula (7). No range check is made
		// here; the value goes to the record as given.
		this.record.setType(type);
	}

	///////////////////////////////////////////////////////////////////
	//
	// purpose: Gets the relation type for this validation.
	// parms:   None
	// retval:  Relation type
	//
	public int getOperator(){
		return this.record.getOperator();
	}

	///////////////////////////////////////////////////////////////////
	//
	// purpose: Sets the relation type for this validation.
	// parms:   relation type
	// retval:  None
	//
	public void setOperator(int oper){
		// Expects the operator constants eBetween (0) through eLessOrEqual (7). ConditionFormat
		// operator values are one higher for the same relation, for example OperatorEqual is 3
		// while eEqual is 2. They cannot be passed here unchanged.
		this.record.setOperator(oper);
	}


	///////////////////////////////////////////////////////////////////
	//
	// purpose: Gets the error style of this validation.
	// parms:   None
	// retval:  Error style
	//
	public int getErrorStyle(){
		return this.record.getErrorStyle();
	}

	///////////////////////////////////////////////////////////////////
	//
	// purpose: Sets the error style for this validation.
	// parms:   error style
	// retval:  None
	//
	public void setErrorStyle(int errorStyle){
		// Expects eStop (0), eWarning (1) or eInfo (2); no range check is made here.
		this.record.setErrorStyle(errorStyle);
	}

	///////////////////////////////////////////////////////////////////
	//
	// purpose: Gets the first formula as a string.
	// parms:   None
	// retval:  Formula
	//
	public String getFormula1(){
		// Unlike ConditionFormat, no anchor cell is taken; the formula text is whatever the record
		// returns.
		return this.record.getFormula1();
	}

	///////////////////////////////////////////////////////////////////
	//
	// purpose: Sets the first formula for this validation.
	// parms:   formula as a string
	// retval:  None
	//
	public void setFormula1(String formula1) throws CellException {
		// Any CellException raised by the record while storing the formula reaches the caller
		// unchanged.
		this.record.setFormula1(formula1);
	}

	///////////////////////////////////////////////////////////////////
	//
	// purpose: Gets the second formula as a string.
	// parms:   None
	// retval:  Formula
	//
	public String getFormula2(){
		return this.record.getFormula2();
	}

	///////////////////////////////////////////////////////////////////
	//
	// purpose: Sets the second formula for this validation.
	// parms:   formula as a string
	// retval:  None
	//
	public void setFormula2(String formula2) throws CellException {
		// Same rule as setFormula1: a CellException from the record propagates.
		this.record.setFormula2(formula2);
	}

	///////////////////////////////////////////////////////////////////
	//
	// purpose: Gets the error box text as a string.
	// parms:   None
	// retval:  String
	//
	public String getErrorBoxText(){
		return this.record.getErrorBoxText();
	}

	///////////////////////////////////////////////////////////////////
	//
	// purpose: Sets the error box text.
	// parms:   string 
	// retval:  None
	//
	public void setErrorBoxText(String errorBoxText){
		this.record.setErrorBoxText(errorBoxText);
	}

	///////////////////////////////////////////////////////////////////
	//
	// purpose: Gets the error box title as a string.
	// parms:   None
	// retval:  String
	//
	public String getErrorBoxTitle(){
		return this.record.getErrorBoxTitle();
	}

	///////////////////////////////////////////////////////////////////
	//
	// purpose: Sets the error box title.
	// parms:   string 
	// retval:  None
	//
	public void setErrorBoxTitle(String title){
		this.record.setErrorBoxTitle(title);
	}

	///////////////////////////////////////////////////////////////////
	//
	// purpose: Gets the prompt box text.
	// parms:   None
	// retval:  String
	//
	public String getPromtBoxText(){
		return this.record.getPromtBoxText();
	}

	///////////////////////////////////////////////////////////////////
	//
	// purpose: Sets the prompt box text.
	// parms:   string 
	// retval:  None
	//
	public void setPromtBoxText(String title){
		// The argument is stored as the prompt box text, not the title.
		this.record.setPromtBoxText(title);
	}

	///////////////////////////////////////////////////////////////////
	//
	// purpose: Gets the prompt box title.
	// parms:   None
	// retval:  String.
	//
	public String getPromtBoxTitle(){
		return this.record.getPromtBoxTitle();
	}

	///////////////////////////////////////////////////////////////////
	//
	// purpose: Sets the prompt box title.
	// parms:   string 
	// retval:  None
	//
	public void setPromtBoxTitle(String title){
		this.record.setPromtBoxTitle(title);
	}

	///////////////////////////////////////////////////////////////////
	//
	// purpose: Tells whether this is a string token.
	// parms:   None
	// retval:  true/false
	//
	public boolean isStringToken(){
		return this.record.isStringToken();
	}
}
