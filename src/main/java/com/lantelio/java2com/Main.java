/*
 * Reads its command-line arguments and either opens one of two dialog windows or runs a batch
 * generation driven by an XML settings file. The batch path parses the settings, optionally builds
 * a class loader from listed entries, seeds per-member ids and calls writeTypeLibrary.
 * writeTypeLibrary resets the static state in ClassMembers, loads the struct classes, and has
 * analyzeClasses drain a queue of classes into ClassMembers objects. It then writes a library file
 * and a companion file from the name-sorted results and asks each class to generate its own files.
 * The static fields here are shared with the dialogs and with ClassMembers, so a run must go
 * through writeTypeLibrary to get that reset.
 */
package com.lantelio.java2com;

import com.lantelio.jintegra.Uuid;
import com.lantelio.jintegra.Version;

import java.awt.TextField;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PushbackReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Main
{
  private static final String emptyString = "";
  /**
   * Built once, when the class loads, with the version text filled in.
   */
  private static final String usageMessage = Messages.translate(Messages.MAIN_HELP_MESSAGE, Version.getVersion());

  /**
   * FIFO work queue, recreated by each analyzeClasses call; the drain loop runs until it is empty,
   * so classes added while others are analysed are processed too.
   */
  public static Vector classesToAnalyze;
  /**
   * Maps each analysed Class to its ClassMembers; writeTypeLibrary stores the table analyzeClasses
   * returns here.
   */
  public static Hashtable classesAnalyzed;

  /**
   * A fresh random id for each JVM, so GUI runs in one process share it unless main overwrites it
   * from the settings.
   */
  public static String typelibUuid = new Uuid() + "";

  public static Vector structClasses = new Vector();
  /**
   * Fixed at class load by whether a system property is present; setting that property later has
   * no effect.
   */
  public static boolean mapAll = System.getProperties().getProperty(decodeString("")) != null;

  // the classic window's licence, which stamps the library file; null elsewhere
  static LicenseInfo license;

  // список классов-структур из системного свойства, разделённый ';'
  // (разбирается в начале каждого прогона, через загрузчик этого прогона)
  static void resolveStructClasses()
  {
    // A new Vector on every run, so classes loaded by an earlier run's loader do not linger.
    structClasses = new Vector();
    try
    {
      String structArg = System.getProperty(decodeString(""));
      if (structArg != null)
      {
        structArg = new String(structArg);
        // Splits on ';', for example "a.A;b.B" loads "a.A", keeps "b.B", finds no ';', loads it
        // and stops; a name that fails to load is reported and skipped, and any other exception
        // quietly ends parsing with the classes loaded so far.
        try
        {
          int i = structArg.indexOf(';');
          while (true)
          {
            if (i == -1)
            {
              try
              {
                structClasses.addElement(GenNetClassLoader.getClassForName(structArg));
              }
              catch (ClassNotFoundException e)
              {
                System.out.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, e));
              }
              break;
            }
            else
            {
              try
              {
                structClasses.addElement(GenNetClassLoader.getClassForName(structArg.substring(0, i)));
              }
              catch (ClassNotFoundException e)
              {
                System.out.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, e));
              }
              structArg = structArg.substring(i + 1);
              i = structArg.indexOf(';');
            }
          }
        }
        catch (Exception e){}
      }
    }
    catch (Exception e){}
  }


  public static void main(String[] args) throws ClassNotFoundException, IOException
  {
    // With no arguments the main dialog opens; two or more print the usage text.
    if (args.length == 0)
    {
      MainDialog.main(args);
    }
    else if (args.length != 1)
    {
      System.out.println(usageMessage);
    }
    else if (args[0].equals(decodeString("")))
    {
      // One specific keyword opens the classic dialog instead of being read as a file path.
      ClassicMainDialog.main(args);
    }
    else
    {
      try
      {
        File file = new File(args[0]);
        // A missing file prints a message and exits with status 0.
        if (!file.exists())
        {
          System.err.println(Messages.SETTINGS_FILE_NOT_EXIST);
          System.exit(0);
        }

        String filename = file.getPath();
        FileInputStream fileIn = new FileInputStream(file);

        // A file without the expected extension ends the run silently; the stream opened above is
        // closed first.
        if (!filename.toLowerCase().endsWith(decodeString("")))
        {
          fileIn.close();
          return;
        }

        // Allows up to two characters to be pushed back while the XML is parsed.
        PushbackReader reader = new PushbackReader(new InputStreamReader(fileIn), 2);
        XmlNode root;
        try
        {
          root = new XmlNode(reader);
        }
        finally
        {
          // Closed in finally so the file is released even when parsing throws.
          reader.close();
        }
        SettingsData settings = new SettingsData(root);

        // Empty product text is treated as a corrupt settings file.
        if (settings.productElement.text.length() == 0)
        {
          System.err.println(Messages.SETTINGS_FILE_NOT_EXIST_OR_CORRUPTED);
          System.exit(0);
        }

        // Replaces the random id, so repeated runs from the same settings reuse one library id.
        typelibUuid = settings.companyElement.attributes.get(decodeString("")) + "";

        if (settings.extraElement != null)
        {
          Vector classpath = new Vector();
          StringTokenizer st = new StringTokenizer(settings.extraElement.text, "");
          // Tokens are gathered until none remain, then the loader is created once, with an empty
          // array if there were no tokens.
          for (boolean moreTokens = true; moreTokens; )
          {
            if (st.hasMoreTokens())
            {
              classpath.add(st.nextToken());
              moreTokens = true;
            }
            else
            {
              GenNetClassLoader.createClassLoader((String[])classpath.toArray(new String[0]));
              moreTokens = false;
            }
          }
        }

        // Must come before writeTypeLibrary so the ids are in place when classes are analysed.
        ClassMembers.setClassUuids(settings.memberNames);

        // Output path and library name come from attributes, the class list from the product text;
        // with a null status field, progress goes to standard output.
        writeTypeLibrary(settings.companyElement.attributes.get(decodeString("")) + "", settings.productElement.text, settings.companyElement.attributes.get(decodeString("")) + "", null, settings.classNames);
      }
      catch (Exception e)
      {
        // Any failure is printed with its stack trace, and the process still exits with status 0.
        System.out.println(e);
        e.printStackTrace();
      }
      System.exit(0);
    }
  }

  static Hashtable analyzeClasses(String classNames, TextField statusField, String libName, Hashtable nameMappings) throws ClassNotFoundException, IOException
  {
    // Installed before any ClassMembers is built, since construction happens later in this method.
    ClassMembers.setNameMappings(nameMappings);
    Class c;
    classesToAnalyze = new Vector();
    classesAnalyzed = new Hashtable();
    int i = 0;
    // A blank list scans a directory listing: matching names lose exactly the suffix's length and
    // are loaded; a null listing queues nothing.
    if (classNames.trim().equals(""))
    {
      String[] classFiles = new File("").list();
      while (true)
      {
        if (classFiles == null)
        {
          break;
        }
        if (i >= classFiles.length)
        {
          break;
        }
        if (classFiles[i].endsWith(decodeString("")))
        {
          c = GenNetClassLoader.getClassForName(classFiles[i].substring(0, classFiles[i].length() - decodeString("").length()));
          ClassMembers.queueTypeForAnalysis(c);
        }
        i++;
      }
    }
    else if (classNames.trim().endsWith(decodeString("")))
    {
      // A path with the archive extension is read as a ZIP, closed in finally even if loading a
      // class throws.
      ZipFile file = new ZipFile(classNames);
      try
      {
      Enumeration entries = file.entries();
      while (true)
      {
        if (!entries.hasMoreElements())
        {
          break;
        }
        ZipEntry entry = (ZipEntry)entries.nextElement();
        if (entry.isDirectory())
        {
          continue;
        }
        // Turns an entry path such as "com/x/Y" plus the suffix into "com.x.Y" once the suffix is
        // removed.
        String name = entry.getName().replace('/', '.');
        if (!name.endsWith(decodeString("")))
        {
          continue;
        }
        c = GenNetClassLoader.getClassForName(name.substring(0, name.length() - decodeString("").length()));
        ClassMembers.queueTypeForAnalysis(c);
      }
      }
      finally
      {
        file.close();
      }
    }
    else
    {
      // Otherwise the text is a delimited list of class names, each loaded in order.
      StringTokenizer st = new StringTokenizer(classNames, decodeString(""));
      while (true)
      {
        if (!st.hasMoreTokens())
        {
          break;
        }
        c = GenNetClassLoader.getClassForName(st.nextToken());
        ClassMembers.queueTypeForAnalysis(c);
      }
    }

    while (true)
    {
      if (classesToAnalyze.size() == 0)
      {
        break;
      }
      c = (Class)classesToAnalyze.firstElement();

      classesToAnalyze.removeElementAt(0);

      if (statusField != null)
      {
        statusField.setText(Messages.translate(Messages.ANALYZING_CLASS, c));
      }
      else
      {
        System.out.println(Messages.translate(Messages.ANALYZING_CLASS, c));
      }

      try
      {
        // put replaces any earlier entry for the same class.
        classesAnalyzed.put(c, new ClassMembers(c, libName));
      }
      catch (ExceptionInInitializerError e)
      {
        // An initializer failure is reported through its cause and rethrown, which aborts the run;
        // entries already in classesAnalyzed stay.
        Throwable ex = e.getException();
        if (statusField != null)
        {
          statusField.setText(Messages.translate(Messages.UNEXPECTED_EXCEPTION, ex));
        }
        else
        {
          System.out.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, ex));
        }

        throw e;
      }
    }

    return classesAnalyzed;
  }

  /**
   * Генерация файлов описания библиотеки типов
   *
   * @param outputPath      путь выходных файлов
   * @param classNames       список классов для компиляции
   * @param libName          имя библиотеки классов
   * @param statusField      текстовое поле с информацией о ходе выполнения
   * @param nameMappings     таблица COM-имён классов и их членов
   */
  static void writeTypeLibrary(String outputPath, String classNames, String libName, TextField statusField, Hashtable nameMappings) throws ClassNotFoundException, IOException
  {
    // Per-run ClassMembers state is reset before analysis, so ids start at 1 and warnings from a
    // prior run are cleared.
    ClassMembers.wrappersWontCompile = false;
    ClassMembers.classDispidCounter = 1;
    ClassMembers.methodDispids = new Hashtable();
    // Struct classes are loaded through this run's loader before any class is analysed.
    resolveStructClasses();
    Vector sortedClasses = new Vector();
    classesAnalyzed = analyzeClasses(classNames, statusField, libName, nameMappings);
    // Insertion sort by full class name, ascending: with [a.B, c.D], b.C passes a.B, is less than
    // c.D and goes in at position 1.
    for (Enumeration e = classesAnalyzed.elements(); e.hasMoreElements(); )
    {
      ClassMembers classMembers = (ClassMembers)e.nextElement();
      String className = classMembers.sourceClass.getName();
      int pos = 0;
      for (boolean searching = true; searching; )
      {
        if (pos >= sortedClasses.size())
        {
          sortedClasses.addElement(classMembers);
          searching = false;
        }
        else if (className.compareTo(((ClassMembers)sortedClasses.elementAt(pos)).sourceClass.getName()) < 0)
        {
          sortedClasses.insertElementAt(classMembers, pos);
          searching = false;
        }
        else
        {
          pos++;
          searching = true;
        }
      }
    }

    if (mapAll)
    {
      for (Enumeration e = sortedClasses.elements(); e.hasMoreElements(); )
      {
        ((ClassMembers)e.nextElement()).saveNameMappings();
      }
    }

    if (statusField != null)
    {
      statusField.setText(Messages.translate(Messages.CREATING_TYPE_LIB, libName));
    }
    else
    {
      System.out.println(Messages.translate(Messages.CREATING_TYPE_LIB, libName));
    }

    String fileName = libName;
    // The extension is appended only when the name lacks it.
    if (!libName.endsWith(decodeString("")))
    {
      fileName = fileName + decodeString("");
    }

    File libFile = new File(outputPath, fileName);
    PrintStream libStream = new PrintStream(new FileOutputStream(libFile));
    try
    {
    // Only set by the classic window, so other runs write no licence block.
    if (license != null)
    {
      license.writeLicense(libStream, fileName);
    }

    libStream.println("");
    libStream.println(decodeString("") + typelibUuid + decodeString(""));
    libStream.println(decodeString(""));

    String coClassname = libName + decodeString("") + classNames + decodeString("");

    // Trims the class list by the excess over 240: a 300-char name gives remain 60, so a 200-char
    // list keeps its first 140 chars before the marker is added; a list no longer than remain is
    // left as is.
    if (coClassname.length() >= 255)
    {
      int remain = coClassname.length() - 240;

      if (classNames.length() - remain > 0)
      {
        String term = classNames.substring(0, classNames.length() - remain) + decodeString("");
        coClassname = libName + decodeString("") + term + decodeString("");
      }
    }

    libStream.println(decodeString("") + coClassname + decodeString(""));
    libStream.println("");
    libStream.println(decodeString("") + libName + decodeString(""));
    libStream.println(decodeString(""));
    libStream.println("");
    libStream.println(decodeString(""));

    // Three full passes in sorted order, so every class's names come before any definitions and
    // all definitions before constants.
    for (Enumeration e = sortedClasses.elements(); e.hasMoreElements(); )
    {
      ((ClassMembers)e.nextElement()).writeIdlNames(libStream);
    }

    libStream.println("");

    for (Enumeration e = sortedClasses.elements(); e.hasMoreElements(); )
    {
      ((ClassMembers)e.nextElement()).writeIdl(libStream);
    }

    for (Enumeration e = sortedClasses.elements(); e.hasMoreElements(); )
    {
      ((ClassMembers)e.nextElement()).writeConstants(libStream);
    }

    // The companion file has a fixed name in the output directory and is overwritten each run.
    File companionFile = new File(outputPath, decodeString(""));
    PrintStream companionStream = new PrintStream(new FileOutputStream(companionFile));
    try
    {

    if (ClassMembers.headerPrefix != "")
    {
      companionStream.println(decodeString("") + ClassMembers.headerPrefix + "");
    }
    companionStream.println(decodeString(""));
    companionStream.println(decodeString(""));
    companionStream.println("");
    companionStream.println(decodeString(""));
    companionStream.println(decodeString(""));
    companionStream.println(decodeString(""));

    for (Enumeration e = sortedClasses.elements(); e.hasMoreElements(); )
    {
      ClassMembers classMembers = (ClassMembers)e.nextElement();
      String name = classMembers.sourceClass.getName();

      // Struct classes are left out of this section and written by writeStruct below.
      if (structClasses.contains(classMembers.sourceClass))
      {
        continue;
      }

      // добавляем в секцию описания типа
      companionStream.println(decodeString("") + name + decodeString("") + ClassMembers.formatUuid(classMembers.getIid()) + decodeString(""));
    }

    // классы-структуры описываются отдельно
    if (structClasses.size() > 0)
    {
      for (Enumeration e = sortedClasses.elements(); e.hasMoreElements(); )
      {
        ClassMembers classMembers = (ClassMembers)e.nextElement();
        if (structClasses.contains(classMembers.sourceClass))
        {
          // writeStruct writes to both streams, so it must run while the library stream is still
          // open.
          classMembers.writeStruct(companionStream, libStream, typelibUuid);
        }
      }
    }

    companionStream.println(decodeString(""));
    companionStream.println(decodeString(""));
    companionStream.println(decodeString(""));
    companionStream.println(decodeString(""));
    companionStream.println("");
    companionStream.println(decodeString(""));
    companionStream.println(decodeString(""));
    companionStream.println(decodeString(""));
    companionStream.println("");
    companionStream.println(decodeString(""));
    companionStream.println(decodeString(""));
    companionStream.println(decodeString(""));
    companionStream.println(decodeString(""));
    companionStream.println(decodeString(""));
    companionStream.println("");
    companionStream.println(decodeString(""));
    companionStream.println(decodeString(""));
    companionStream.println(decodeString(""));
    companionStream.println(decodeString(""));
    companionStream.println(decodeString(""));
    companionStream.println("");
    // The library's final line is written inside the inner try, before either stream closes.
    libStream.println("");
    }
    finally
    {
      // The nested finally blocks close the companion stream and then the library stream, even on
      // failure.
      companionStream.close();
    }
    }
    finally
    {
      libStream.close();
    }

    // Per-class files are generated only after both shared files are closed, in sorted order.
    for (Enumeration e = sortedClasses.elements(); e.hasMoreElements(); )
    {
      ((ClassMembers)e.nextElement()).generateFiles(statusField, outputPath);
    }

    String status = libName + decodeString("");
    // The flag may be set during this run's analysis or generation; it was cleared at the start of
    // the run.
    if (ClassMembers.wrappersWontCompile)
    {
      status = status + decodeString("") + Messages.THERE_WERE_WARNINGS;
    }

    if (statusField != null)
    {
      statusField.setText(status);
    }
    else
    {
      System.out.println(status);
    }
  }

  /**
   * XORs each char with a five-value key chosen by position modulo 5, so positions 0 and 5 use the
   * same key; applying it twice restores the input, and empty input gives an empty result.
   */
  private static String decodeString(String s)
  {
    char[]   chrs = s.toCharArray();

    for (int i = 0, l = chrs.length; i < l; i++)
    {
      chrs[i]  ^= ( i % 5 == 0 ) ? 15 :
                  ( i % 5 == 1 ) ? 73 :
                  ( i % 5 == 2 ) ? 27 :
                  ( i % 5 == 3 ) ? 32 : 78;
    }

    return(  new String( chrs ) );
  }
}
