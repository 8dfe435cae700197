/*
 * Maps function names to translations for the default locale, loaded once at class initialization
 * from a "<locale>.funct" file found on disk or else as a class resource. Keys and values are
 * stored upper-cased in two parallel lists, so lookups ignore case and translated names come back
 * upper-case. Names with no translation are returned as given. Any failure while loading is
 * swallowed and leaves the lists partly filled or empty.
 */
package com.mirafen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class FunctionLocalizer
{
	private static ArrayList keys = new ArrayList();
	private static ArrayList values = new ArrayList();
	
	// Only use this constructor, since we don't want new instances
	private FunctionLocalizer()
	{
	}
	
	public static String translateToLocale (String functionName)
	{
		// Keys and values share an index, and indexOf finds the first match, so with a duplicate
		// key the earlier line of the file wins.
		int index = keys.indexOf(functionName.toUpperCase());
		if (index == -1)
		{
			return functionName;
		}
		else
			return (String) values.get(index);
	}

  // Loads the function name translations for the locale returned by
  // Locale.getDefault(), from the file "<locale>.funct".
  private static void loadTranslations()
  {
    Locale locale = Locale.getDefault();
    String userCode = locale.getCountry();
    String languageCode = locale.getLanguage();
    
    // Try to find matching translation.
    String match = locale.toString();
    // For a default locale of German in Germany, locale.toString() is "de_DE", so the file sought
    // is "de_DE.funct".
    String fName = match + ".funct";
    
    InputStream is = null;
    try
    {
    	is = openStream(fName);
    	if (is == null) return;
      // The stream is decoded with the charset named by the file.encoding system property, not a
      // fixed one.
      BufferedReader reader = new BufferedReader(new InputStreamReader(is, System.getProperty("file.encoding")));
      String line;
      int equalPos;
      String key = "", value = "";

      while (null != (line = reader.readLine()))
      {
        line = line.trim();
        // Lines without '=' are skipped, and only the first '=' splits the line. Spaces around it
        // stay part of the key and value, since only the whole line is trimmed.
        if (-1 != (equalPos = line.indexOf('=')))
        {
           key = line.substring(0, equalPos);
           value = line.substring(equalPos + 1);
           value = unescapeLines(value, reader);
           keys.add(key.toUpperCase());
          values.add(value.toUpperCase());
        }
      }
    }
    catch (Exception e)
    {}
    finally
    {
      if (is != null)
      {
        try
        {
          is.close();
        }
        catch (Exception e)
        {}
      }
    }
  }
  
  private static final String unescapeLines(String String, BufferedReader reader)
  {
    int index;
    StringBuffer newstring = new StringBuffer();
    
    // Each three-character sequence of two backslashes followed by n becomes a newline, so the
    // text a\\nb yields "a", a line break, then "b".
    while ((index = String.indexOf("\\\\n")) != -1)
    {
      newstring.append(String.substring(0, index));
      newstring.append("\n");
      String = String.substring(index + 3);
    }
    newstring.append(String);

    return newstring.toString();
  }

  private static final InputStream openStream(String resourceName)
  {
    // Try to open it as a file on the disc.
    InputStream in = null;
    try
    {
      in = openFile(resourceName);
    }
    catch (Throwable e) {}
    
    // A file on disk is preferred, and the class path is searched only when opening the file fails
    // or yields nothing.
    if (in == null)
    {
      // Try to find file as resource instead.
      return openClassResource(resourceName);
    }
    return in;
  }
  
  private static final InputStream openFile(String resourceName)
  {
    resourceName = resourceName.replace('/', File.separatorChar);
    File f;
    try
    {
      f = new File(new File("\\"), resourceName);
      InputStream in = new FileInputStream(f);
      return in;
    }
    catch (FileNotFoundException e) { /* do nothing */ }
    return null;
  }

  static Class viewClass;

  private static final InputStream openClassResource(String resourceName)
  {
    resourceName = resourceName.replace(File.separatorChar, '/');

    if (viewClass == null)
    {
      viewClass = classForName("com.mirafen.View");
    }

    ClassLoader loader = viewClass.getClassLoader();
    
    // A null class loader means View came from the bootstrap loader, so the system class loader is
    // searched instead.
    if (loader != null)
    {
      return loader.getResourceAsStream(resourceName);
    }
    else
    {
      return ClassLoader.getSystemResourceAsStream(resourceName);
    }
    
  }

  static Class classForName(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
  
    static {
          // This block must stay after the keys and values initializers, because static
          // initializers run in textual order and loading adds to those lists.
          loadTranslations();
  }

}
