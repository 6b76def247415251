/*
 * Parses one XML element recursively from a PushbackReader. The constructor reads the tag name,
 * skipping any leading <?...?> declarations, then quoted attributes, then either an empty-tag end
 * or text and nested elements up to the matching closing tag. Every character comes through
 * readNext, which throws EOFException at end of stream and replaces an entity with its character,
 * flagging it in escaped so an entity-made '<' stays text. Helpers push back the character that
 * ends their token for the next step to reread. Child nodes share the same reader, so parsing
 * resumes where a child stopped.
 */
package com.lantelio.java2com;

import java.io.EOFException;
import java.io.IOException;
import java.io.PushbackReader;
import java.util.Hashtable;
import java.util.Vector;

// simple XML element parser: tag name, attributes, text and child elements

class XmlNode
  {
  Hashtable attributes; // String keys and values
  char current; // last character read
  boolean escaped; // current came from an entity
  PushbackReader reader;
  String tagName,text;
  Vector children; // of XmlNode

  //-----------------------------------------------------------------------------

  // read next character, updates current
  // converts escaped characters to char values

  void readNext()
    throws IOException
    {
    int i=reader.read();
    if (i==-1)
      throw new EOFException();
    current=(char)i;
    // Only '&' starts an entity; readEntity overwrites current with the resulting character while
    // escaped stays true, so callers can tell it from markup.
    escaped=current=='&';
    if (escaped)
      readEntity();
    }

  //-----------------------------------------------------------------------------

  // examine and convert an entity
  // have previously read the ampersand

  void readEntity()
    throws IOException
    {
    String buffer="";
    boolean terminated=false;
    int i=reader.read();

    if (i==-1)
      throw new EOFException();

    current=(char)i;

    // Collects every character up to the first ';' into buffer, with no length limit.
    while (!terminated)
      if (current==';')
        terminated=true;
      else
        {
        buffer+=current;
        i=reader.read();
        if (i==-1)
          throw new EOFException();
        current=(char)i;
        }

    // Only one entity name is recognized and it yields '<'; any other name throws a
    // RuntimeException carrying that name.
    if (buffer.equals(decodeString("")))
      current='<';
    else
      throw new RuntimeException (Messages.translate (Messages.UNKNOWN_TH,buffer));
    }

  //-----------------------------------------------------------------------------

  XmlNode (PushbackReader reader)
    throws IOException
    {
    tagName="";
    text="";
    attributes=new Hashtable();
    children=new Vector();

    this.reader=reader;

    readDeclaration(); // tag name
    readAttributes(); // leaves the closing '/' or '>' unread
    readNext();

    // After '/', expectChar consumes the '>', so an empty tag ends with no text or children.
    if (current=='/') // empty tag
      expectChar ('>');
    else // read text and child elements up to the closing tag
      {
      // Pushing the character back lets expectChar skip whitespace and then require '>'.
      reader.unread (current);
      expectChar ('>');

      boolean done=false;

      while (!done)
        {
        readNext();
        // Whitespace after an unescaped '<' is skipped, so "< /name>" also closes the element.
        if (current=='<'&&!escaped)
          {
          skipWhitespace ();
          readNext();
          if (current=='/')
            {
            done=true;
            readClosingTag ();
            }
          else
            {
            // Pushback is last-in first-out, so '<' is read first and the child's readDeclaration
            // sees its opening character.
            reader.unread (current);
            reader.unread ('<');
            children.addElement (new XmlNode(reader));
            }
          }
        else
          text+=current;
        }
      }
    }

  //-----------------------------------------------------------------------------

  private void readDeclaration()
    throws IOException
    {
    expectChar ('<');
    readNext();
    // A '?' starts a declaration; characters are discarded through the first '>', then the
    // recursion skips any further declarations.
    if (current=='?')
      {
      boolean done=false;

      while (!done)
        if (current=='>')
          done=true;
        else
          readNext();
      readDeclaration ();
      }
    else
      {
      reader.unread (current);
      tagName=readName();
      skipWhitespace ();
      }
    }

  //-----------------------------------------------------------------------------

  private void readAttributes()
    throws IOException
    {
    boolean done=false;

    skipWhitespace ();    
    readNext();
    // Stops at '/' or '>' and pushes it back for the constructor to read.
    while (!done)
      if (current=='/'||current=='>')
        {
        done=true;
        reader.unread (current);
        }
      else
        {
        reader.unread (current);
        String name=readName(); // name
        String value="";
        // expectChar skips whitespace first, so spaces around '=' are allowed; a repeated
        // attribute name keeps the last value.
        expectChar('=');
        expectChar('"');
        readNext();
        boolean quoteEnd=false;
        while (!quoteEnd)
          if (current=='"')
            quoteEnd=true;
          else
            {
            value+=current;
            readNext();
            }
        attributes.put (name,value); // store
        skipWhitespace ();
        readNext();
        }
    }

  //-----------------------------------------------------------------------------

  void readClosingTag()
    throws IOException
    {
    // Called after "</" is consumed; readName does not skip whitespace, so a space before the name
    // throws NAME_EXPECTED.
    String name=readName();
    if (!name.equals(tagName))
      throw new RuntimeException (Messages.translate (Messages.CLOSE_TAG_NAME_NOT_MATCHED,name,tagName));
    expectChar('>');
    }

  //-----------------------------------------------------------------------------

  String readName()
    throws IOException
    {
    String name="";
    boolean done=false;

    readNext();
    while (!done)
      if (Character.isLetterOrDigit(current)||current=='_')
        {
        name+=current;
        readNext();
        }
      else
        {
        if (current==-1)
          throw new EOFException();
        reader.unread (current);
        done=true;
        }
    if (name.length()==0)
      throw new RuntimeException (Messages.NAME_EXPECTED);
    return name;
    }

  //-----------------------------------------------------------------------------

  void skipWhitespace()
    throws IOException
    {
    boolean done=false;

    readNext();
    // Always reads at least once, then pushes back the first non-whitespace character.
    while (!done)
      if (current!=-1&&Character.isWhitespace(current))
        readNext();
      else
        {
        reader.unread (current);
        done=true;
        }
    }

  //-----------------------------------------------------------------------------

  void expectChar (char c)
    throws IOException
    {
    skipWhitespace ();
    readNext();
    // A mismatch throws with the expected character in the message.
    if (current!=c)
      throw new RuntimeException (Messages.translate (Messages.CHAR_EXPECTED,new Character(c)));
    }

  //---------------------------------------------------------------------------

  private static String decodeString (String encoded)
    {
    char[] chars=encoded.toCharArray();
    int len=chars.length;

    for (int i=0;i<len;i++)
      chars[i]^=i%5==0?0x6a:i%5==1?0x3b:i%5==2?0x09:i%5==3?0x56:0x48;

    return new String (chars);
    }

  //---------------------------------------------------------------------------

  } // XmlNode
