package com.mirafen.spreadsheet;

public class CompiledFormula
{
}
