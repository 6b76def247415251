package com.lantelio.java2com;

import com.lantelio.spi.DefaultTranslate;
import com.lantelio.spi.Manager;
import com.lantelio.spi.Translate;

import java.lang.reflect.Field;
import java.text.MessageFormat;

//-----------------------------------------------------------------------------

class Messages // support translation of message strings
  {
  static Class managerClass = Messages.class; // this resource class
  static Class translateClass = DefaultTranslate.class; // the default translator

  static public String translate (String message,boolean arg)
    {
    return MessageFormat.format (message,new Object[]{new Boolean (arg)});
    }

  //---------------------------------------------------------------------------

  static public String translate (String message,int arg)
    {
    return MessageFormat.format (message,new Object[]{new Integer (arg)});
    }

  //---------------------------------------------------------------------------

  static public String translate (String message,int arg0,int arg1)
    {
    return MessageFormat.format (message,new Object[]{new Integer (arg0),new Integer (arg1)});
    }

  //---------------------------------------------------------------------------

  static public String translate (String message,Object arg)
    {
    return MessageFormat.format (message,new Object[]{arg});
    }

  //---------------------------------------------------------------------------

  static public String translate (String message,Object arg0,Object arg1)
    {
    return MessageFormat.format (message,new Object[]{arg0,arg1});
    }

  //---------------------------------------------------------------------------

  static public String translate (String message,Object[] args)
    {
    return MessageFormat.format (message,args);
    }

  //-----------------------------------------------------------------------------
  //-----------------------------------------------------------------------------

  // load a class by name, reporting a missing class as NoClassDefFoundError

  static Class loadClass (String name)
    {
    try
      {
      return Class.forName (name);
      }
    catch (ClassNotFoundException e)
      {
      throw new NoClassDefFoundError (e.getMessage());
      }
    }

  //-----------------------------------------------------------------------------

  static public String PRODUCT_VERSION=decodeString("");
  static public String ABOUT=decodeString("");
  static public String ABOUT_COPYRIGHT_1=decodeString("");
  static public String ABOUT_COPYRIGHT_2=decodeString("");
  static public String ABOUT_DIALOG_TITLE=decodeString("");
  static public String ABOUT_PRODUCT_NAME=decodeString("");
  static public String ABOUT_TOOL_NAME=decodeString("");
  static public String ADD=decodeString(""); // add button label
  static public String ADD_CLASS_NAME_MAP=decodeString(""); // add class button
  static public String ADD_MEMBER_NAME_MAP=decodeString(""); // add member button
  static public String ADDING_TYPE=decodeString("");
  static public String ANALYZING_CLASS=decodeString("");
  static public String AUTO_SAVE_SETTINGS_ON_EXIT=decodeString("");
  static public String CANCEL=decodeString(""); // cancel button label
  static public String CANNOT_FIND_WRAPPER_FOR=decodeString("");
  static public String CANNOT_FIND_WRAPPER_FOR_SOURCE_INTERFACE=decodeString("");
  static public String CLASS_DIALOG_TITLE=decodeString("");
  static public String CLOSE=decodeString(""); // close button label
  static public String CHAR_EXPECTED=decodeString(""); // message
  static public String CLOSE_TAG_NAME_NOT_MATCHED=decodeString(""); // message
  static public String COM_NAME=decodeString(""); // class dialog com name label
  static public String COMPANY=decodeString("");
  static public String CONTACT_EMAIL=decodeString("");
  static public String CREATING_TYPE_LIB=decodeString("");
  static public String CREATING_WRAPPER_FOR=decodeString(""); // message
  static public String DUMP_ANALYSIS=decodeString("");
  static public String EXISTING_CLASSES_INTERFACES=decodeString("");
  static public String EXISTING_NAME_CHANGES=decodeString("");
  static public String GENERATE=decodeString("");
  static public String GENERATED_WRAPPERS_WILL_NOT_COMPILE=decodeString("");
  static public String INTERNAL_ERROR_TRANSLATING=decodeString(""); // message if translating the messages fails on load
  static public String JAVA_CLASS_INTERFACE=decodeString(""); // main dialog java class label
  static public String JAVA_CLASSES_AND_INTERFACES=decodeString(""); // main dialog java classes label
  static public String LICENSE_CODE=decodeString(""); // license dialog license code label
  static public String LICENSE_INFORMATION=decodeString(""); // main dialog license information label
  static public String LOAD=decodeString(""); // load button label
  static public String LOAD_LICENSE_DIALOG_TITLE=decodeString(""); // license file dialog title
  static public String LOAD_SETTINGS=decodeString(""); // load settings button
  static public String LOAD_SETTINGS_DIALOG_TITLE=decodeString(""); // settings file dialog title
  static public String MAIN_DIALOG_TITLE=decodeString(""); // main dialog title
  static public String MAIN_HELP_MESSAGE=decodeString(""); // help contents
  static public String MEMBER=decodeString(""); // member name map dialog com name label
  static public String METHOD_DECL_NOT_CONFIRMED_TO_EVENT_STANDARD=decodeString("");
  static public String METHOD_NOT_CONFORMED_TO_STANDARD_EVENT_SPEC=decodeString("");
  static public String NAME_EXPECTED=decodeString(""); // message
  static public String NAME_OF_GENERATED_IDL_FILE=decodeString(""); // main dialog idl file name
  static public String NAMES=decodeString("");
  static public String NAMES_DIALOG_TITLE=decodeString(""); // names dialog title
  static public String NEW_NAME=decodeString(""); // member name map dialog new name label
  static public String OK=decodeString(""); // generic OK (button label)
  static public String OUTPUT_DIRECTORY=decodeString(""); // main dialog output directory label
  static public String OUTPUT_DIRECTORY_DIALOG_TITLE=decodeString(""); // output directory dialog title
  static public String REMOVE=decodeString(""); // remove button label
  static public String REMOVE_SELECTED=decodeString(""); // remove selected
  static public String SAVE=decodeString(""); // save button label
  static public String SAVE_LICENSE_DIALOG_TITLE=decodeString(""); // license file dialog title
  static public String SAVE_SETTINGS=decodeString(""); // save settings button
  static public String SAVE_SETTINGS_DIALOG_TITLE=decodeString(""); // settings file dialog title
  static public String SETTINGS_FILE_NOT_EXIST=decodeString(""); // missing settings error
  static public String SETTINGS_FILE_NOT_EXIST_OR_CORRUPTED=decodeString(""); // corrupt settings error
  static public String SETTINGS_LOADED_FROM=decodeString(""); // message to show in log
  static public String SETTINGS_SAVED_TO=decodeString(""); // message to show in log
  static public String THERE_WERE_WARNINGS=decodeString("");
  static public String TYPE_LIBRARY_NAME_NOT_SPECIFIED=decodeString("");
  static public String TYPE_LIBRARY_NAME_NO_WHITESPACE=decodeString("");
  static public String UNEXPECTED_EXCEPTION=decodeString(""); // dialog for logged java exception
  static public String UNEXPECTED_EXCEPTION_TEXT=decodeString(""); // raw text for logged java exception
  static public String UNKNOWN_TH=decodeString(""); // message
  static public String WAS_GENERATED_BY_COM2JAVA=decodeString("");
  static public String YES=decodeString(""); // generic YES (button label)

  private static Translate translator=(Translate)Manager.get
    (managerClass!=null?managerClass:(managerClass=Messages.loadClass(decodeString("")))
    ,translateClass!=null?translateClass:(translateClass=Messages.loadClass(decodeString(""))));

  //---------------------------------------------------------------------------

  static
    {
    if (translator!=null)
      try
        {
        Field[] fields=(managerClass!=null?managerClass:(managerClass=Messages.loadClass(decodeString("")))).getDeclaredFields();
        String fieldName,text;
        Object value;

        for (int i=0;i<fields.length;i++)
          {
          fieldName=fields[i].getName();
          value=fields[i].get (null); // static field (ref type)
          if (value instanceof String) // string messages only
            {
            text=(String)value; // current text
            fields[i].set (null,translator.textOf(fieldName,text)); // NB assume public so can call here
            }
          }
        }
      catch (Exception e)
        {throw new RuntimeException(INTERNAL_ERROR_TRANSLATING+e);}
    }

  //---------------------------------------------------------------------------

  private static String decodeString (String encoded)
    {
    char[] chars=encoded.toCharArray();
    int len=chars.length;

    for (int i=0;i<len;i++)
      chars[i]^=i%5==0?0x0c:i%5==1?0x18:i%5==2?0x26:i%5==3?0x53:0x4d;

    return new String (chars);
    }

  //---------------------------------------------------------------------------

  } // Messages
