/*
 * Holds tool settings built from a parsed XML root element. The constructor takes the first five
 * children by position as the product, company, contact, options and mappings elements, plus an
 * optional sixth. It then turns options children into attribute-to-attribute pairs in classNames,
 * and mappings children into a key mapped to a three-string array in memberNames. The no-argument
 * constructor leaves every element null and both tables empty, for the older serialized form.
 */
package com.lantelio.java2com;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// settings data read from the child elements of a root XML element,
// or (fields below) from an older serialized settings file

class SettingsData implements Serializable
  {
  String classesToGenerate,typeLibraryName,outputDirectory;
  Hashtable translations,classUUIDs;
  Vector imports;

  // elements
  XmlNode productElement,companyElement,contactElement,optionsElement,mappingsElement,extraElement;

  // lookup tables built from the options and mappings elements
  Hashtable classNames=new Hashtable(),memberNames=new Hashtable();

  //---------------------------------------------------------------------------

  SettingsData ()
    {
    }

  //---------------------------------------------------------------------------

  SettingsData (XmlNode rootElement)
    {
    // Children are taken strictly by position, so a root with fewer than five children throws
    // ArrayIndexOutOfBoundsException from elementAt here.
    productElement=(XmlNode)rootElement.children.elementAt (0);
    companyElement=(XmlNode)rootElement.children.elementAt (1);
    contactElement=(XmlNode)rootElement.children.elementAt (2);
    optionsElement=(XmlNode)rootElement.children.elementAt (3);
    mappingsElement=(XmlNode)rootElement.children.elementAt (4);
    try
      {extraElement=(XmlNode)rootElement.children.elementAt (5);} // may not exist
    catch (Exception e) // do not need e
      {extraElement=null;}

    Enumeration en=optionsElement.children.elements ();

    while (en.hasMoreElements())
      {
      XmlNode node=(XmlNode)en.nextElement();

      // Hashtable.put rejects null, so an options child lacking either attribute throws
      // NullPointerException; a repeated key keeps the last value.
      classNames.put (node.attributes.get(decodeString("")),node.attributes.get(decodeString("")));
      }

    en=mappingsElement.children.elements ();

    String[] uuids;
    String className,classUuid,iid,eventIid;

    while (en.hasMoreElements())
      {
      XmlNode node=(XmlNode)en.nextElement();

      // Appending "" turns a missing attribute into the text "null" instead of null, so the array
      // and put below never receive null.
      className=node.attributes.get(decodeString("")) + "";
      classUuid=node.attributes.get(decodeString("")) + "";
      iid=node.attributes.get(decodeString("")) + "";
      eventIid=node.attributes.get(decodeString("")) + "";
      uuids=new String[]{classUuid,iid,eventIid};
      // A repeated class name replaces the earlier array.
      memberNames.put (className,uuids);
      }
    }

  //---------------------------------------------------------------------------

  private static String decodeString (String encoded)
    {
    char[] chars=encoded.toCharArray();
    int len=chars.length;

    for (int i=0;i<len;i++)
      chars[i]^=i%5==0?0x0f:i%5==1?0x14:i%5==2?0x1d:i%5==3?0x74:0x0e;
    return new String (chars);
    }

  //---------------------------------------------------------------------------

  } // SettingsData
