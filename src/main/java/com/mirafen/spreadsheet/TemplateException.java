/*
 * Defines a file exception for template problems, with two error types bound to a resource class
 * that is loaded by name on first use.
 */
package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.util.CellFileException;

/**
 * TemplateException describes a bad or missing Excel template or an
 * ODA setup that is not configured.
 */
public class TemplateException extends CellFileException {

	/**
	 * Each initializer loads the resource class only while resourcesClass is still null and stores
	 * it, so the class is looked up once and shared by both types.
	 */
	public static final CellException.EType eBadOrMissingExcelTemplate = new CellException.EType(TemplateException.resourcesClass == null ? (TemplateException.resourcesClass = loadClass("com.mirafen.ss.OE")) : TemplateException.resourcesClass, 0x4000002a),
								eOdaNotConfigured = new CellException.EType(TemplateException.resourcesClass == null ? (TemplateException.resourcesClass = loadClass("com.mirafen.ss.OE")) : TemplateException.resourcesClass, 0x4000002b);
	static Class resourcesClass;

	public TemplateException(CellException.EType type, Throwable e) {
		super(type, e);
	} // constr.

	static Class loadClass(String name) {
        try {
            return Class.forName(name);
        }catch (ClassNotFoundException e) {
            // A missing class surfaces as NoClassDefFoundError with the lookup failure as its
            // cause, so static initialization fails rather than building a type without a class.
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
        }		
	
	}
}
