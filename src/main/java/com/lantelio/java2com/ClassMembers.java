/*
 * Gathers the public methods and fields of one class by reflection and writes them out as
 * declarations, records, constants and generated source files. The constructor gets or reuses
 * three Uuids for the class name through the shared classUuids table, and computeNames derives the
 * names. It then filters members through addMethod and addField, queueing each type they refer to
 * in Main.classesToAnalyze so that type gets its own ClassMembers. The writers read the collected
 * vectors and resolve other types through Main.classesAnalyzed, so those types must be analyzed
 * first or a RuntimeException is thrown. setNameMappings must be called before any instance is
 * built, and ids from getDispId depend on static counters that the writers reset.
 */
package com.lantelio.java2com;

import com.lantelio.jintegra.Uuid;
import com.lantelio.jintegra.Version;

import java.awt.TextField;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  Information gathered on a class, including its methods and their signatures,
 *  what interfaces it implements and other details.
 *
 *  This information is written out via writeIdl(), writeStruct()
 *  and generateFiles().
 */
class ClassMembers {

   /**
    * Added to classDispidCounter in getDispId for methods declared in a class; the first such
    * method of a run gets 0x60030001.
    */
   static final int CLASS_DISPID_BASE     = 0x60030000;
   /**
    * Added to interfaceDispidCounter for methods declared in an interface; callers reset that
    * counter to 1 before each pass, so the first interface method of a pass gets 0x50030001.
    */
   static final int INTERFACE_DISPID_BASE = 0x50030000;
   /**
    * Added to a property's 1-based position in fields; writePropertyDecl and generateFiles number
    * fields the same way, so the second field gets 0x40030002 in both outputs.
    */
   static final int FIELD_DISPID_BASE     = 0x40030000;

   /**
    * When true, the constructor, addMethod, addField and queueTypeForAnalysis print what they
    * process to standard output.
    */
   static boolean debug                 = false;
   /**
    * Selects between the two bodies generateFiles writes: when true, methods go through
    * writeMethodWrapper and the id and signature section is added; when false, each method and
    * field accessor gets a full inline block instead.
    */
   static boolean emitOutput            = true;
   /**
    * Set by the constructor when an interface method other than a reserved name is dropped;
    * nothing in this class clears it.
    */
   static boolean wrappersWontCompile   = false;
   
   /**
    * The reflected class this instance describes; set once by the constructor and read by every
    * writer.
    */
   Class sourceClass;

   /**
    * Fresh Uuids by default; the constructor overwrites classUuid, iid and eventIid with stored
    * values when classUuids already holds the class name, so the ids stay stable for anyone
    * sharing that table.
    */
   private Uuid classUuid  = new Uuid();
   private Uuid iid        = new Uuid();
   private Uuid eventIid   = new Uuid();
   /**
    * Not stored in classUuids, so a new value is made for every instance; only writeStruct uses
    * it.
    */
   private Uuid recordUuid = new Uuid();
   /**
    * The class name with '$' turned into '.', dots removed and each following part capitalized,
    * built by computeNames.
    */
   private String shortName;
   private String fullClassName;
   /**
    * True for interfaces, abstract classes and classes without a public no-argument constructor;
    * such types get no idlClassName, and writeIdl stops before the class section for them.
    */
   private boolean interfaceOrAbstract;

   /**
    * Shared by all instances and set through setNameMappings; keys are member or class toString()
    * text or bare member names, values are replacement names, and an empty value marks the member
    * or type as excluded.
    */
   private static Hashtable nameMappings;
   /**
    * Maps a class name, with '$' written as '.', to a String[3] holding classUuid, iid and
    * eventIid in that order.
    */
   private static Hashtable classUuids = new Hashtable();
   /**
    * Lowercased property names already written in the current writeIdl pass; writeIdl replaces it
    * with an empty table before writing properties.
    */
   private Hashtable fieldNames         = new Hashtable();
   /**
    * Occurrence count per method name, used to give duplicate names a numeric suffix;
    * saveNameMappings and writeMethodDecl both read and update it.
    */
   private Hashtable nameCounts         = new Hashtable();

   /**
    * Accepted methods in the order of MethodNameComparator; the position of a method here sets its
    * slot number (position plus 7) in generateFiles.
    */
   private Vector methods      = new Vector();
   private Vector fields        = new Vector();
   /**
    * Static final Integer, Long, Short or Byte fields whose value fits in an int; addField keeps
    * these out of fields.
    */
   private Vector intConstants      = new Vector();
   /**
    * Static final String fields; addField also puts each of these into fields, so they are written
    * as properties as well as constants.
    */
   private Vector stringConstants    = new Vector();
   private String idlClassName;
   private String idlInterfaceName;
   /**
    * True only for interfaces assignable to eventBaseClass; it decides whether writeIdl adds the
    * events block and generateFiles writes the second file.
    */
   private boolean hasEvents;
   private String libName;
   /**
    * Empty unless the static block below finds a value for the system property it reads;
    * generateFiles writes it at the top of each file and puts it before the name in the id
    * section.
    */
   static String headerPrefix = "";
   static {
      // Any exception from reading the property, such as a SecurityException, is swallowed and
      // leaves headerPrefix at its default.
      try {
         String prefix = System.getProperty(decodeString(""));
         if (prefix != null) {
            headerPrefix = prefix;
         }
      }
      catch (Exception ex) {
      }
   }
   boolean generated = false;

   /**
    * Parameter types of one-parameter methods that addMethod matches by name in a non-interface
    * class; each is inserted at index 0, so the last one found comes first, and writeIdl lists
    * each by its analyzed interface name.
    */
   private Vector baseInterfaces = new Vector();
   /**
    * Method names that the event-file loop in generateFiles skips.
    */
   private static Vector excludedMethodNames  = new Vector();
   /**
    * String, Number, Object and Date; queueTypeForAnalysis never queues these, since the type
    * tables below handle them directly.
    */
   private static Vector builtinClasses  = new Vector();
   /**
    * Name per primitive and built-in class for getIdlTypeName; any other class is named from its
    * analyzed ClassMembers.
    */
   private static Hashtable comTypeNames  = new Hashtable();
   /**
    * Code per type, including void, read by writeStruct, getIdlParamDecl and the event loop, which
    * parses it as an int.
    */
   private static Hashtable vtTypeCodes  = new Hashtable();
   /**
    * Loaded once during class initialization; if loading throws an Exception the value is null,
    * and computeNames then sets hasEvents false for every class.
    */
   private static final Class eventBaseClass = loadEventBaseClass();
   /**
    * Text per primitive type and void for getTypeSignature; other types fall back to one shared
    * value.
    */
   private static Hashtable typeSignatures = new Hashtable();
   /**
    * Declaration prefix per primitive and built-in class, used by getIdlFieldDecl.
    */
   private static Hashtable ioTypeNames = new Hashtable();
   /**
    * Declaration prefix per primitive and built-in class, used by getOutParamDecl.
    */
   private static Hashtable outTypeNames = new Hashtable();
   /**
    * Holds primitives only; getParamTypeName and writeMethodWrapper look up a type here only after
    * checking it is primitive.
    */
   private static Hashtable primitiveTypeNames = new Hashtable();
   /**
    * Method names whose rejection from an interface does not trigger the constructor's warning.
    */
   private static Vector reservedMethodNames = new Vector();

   // Class objects; those still null are loaded lazily.
   static Class stringClass = String.class;
   static Class numberClass = Number.class;
   static Class dateClass = java.util.Date.class;
   /**
    * Loaded by name on first use in isAlreadyWrapped; a class whose direct superclass is this one
    * counts as already wrapped.
    */
   static Class baseComponentClass;
   /**
    * Loaded by name on first use in isAlreadyWrapped; any class assignable to it counts as already
    * wrapped.
    */
   static Class eventListenerClass;
   static Class objectClass = Object.class;

   static {
      // Static initializers run in textual order, so stringClass, numberClass, dateClass and
      // objectClass are already set here and each ternary below reuses the field, calling
      // loadClassByName only if it is still null.
      reservedMethodNames.addElement(decodeString(""));
      reservedMethodNames.addElement(decodeString(""));
      reservedMethodNames.addElement(decodeString(""));
      reservedMethodNames.addElement(decodeString(""));
      reservedMethodNames.addElement(decodeString(""));
      reservedMethodNames.addElement(decodeString(""));
      reservedMethodNames.addElement(decodeString(""));
      // builtinClasses gets the four reference types that the type tables below cover.
      builtinClasses.addElement(stringClass == null ? (stringClass = loadClassByName(decodeString(""))) : stringClass);
      builtinClasses.addElement(numberClass == null ? (numberClass = loadClassByName(decodeString(""))) : numberClass);
      builtinClasses.addElement(objectClass == null ? (objectClass = loadClassByName(decodeString(""))) : objectClass);
      builtinClasses.addElement(dateClass == null ? (dateClass = loadClassByName(decodeString(""))) : dateClass);

      // comTypeNames covers the eight primitives and the four built-in classes; void is not in it.
      comTypeNames.put(boolean.class, decodeString(""));
      comTypeNames.put(byte.class, decodeString(""));
      comTypeNames.put(short.class, decodeString(""));
      comTypeNames.put(char.class, decodeString(""));
      comTypeNames.put(int.class, decodeString(""));
      comTypeNames.put(long.class, decodeString(""));
      comTypeNames.put(float.class, decodeString(""));
      comTypeNames.put(double.class, decodeString(""));
      comTypeNames.put(stringClass == null ? (stringClass = loadClassByName(decodeString(""))) : stringClass, decodeString(""));
      comTypeNames.put(objectClass == null ? (objectClass = loadClassByName(decodeString(""))) : objectClass, decodeString(""));
      comTypeNames.put(numberClass == null ? (numberClass = loadClassByName(decodeString(""))) : numberClass, decodeString(""));
      comTypeNames.put(dateClass == null ? (dateClass = loadClassByName(decodeString(""))) : dateClass, decodeString(""));

      // ioTypeNames covers the same twelve types as comTypeNames.
      ioTypeNames.put(boolean.class, decodeString(""));
      ioTypeNames.put(byte.class, decodeString(""));
      ioTypeNames.put(short.class, decodeString(""));
      ioTypeNames.put(char.class, decodeString(""));
      ioTypeNames.put(int.class, decodeString(""));
      ioTypeNames.put(long.class, decodeString(""));
      ioTypeNames.put(float.class, decodeString(""));
      ioTypeNames.put(double.class, decodeString(""));
      ioTypeNames.put(stringClass == null ? (stringClass = loadClassByName(decodeString(""))) : stringClass, decodeString(""));
      ioTypeNames.put(objectClass == null ? (objectClass = loadClassByName(decodeString(""))) : objectClass, decodeString(""));
      ioTypeNames.put(numberClass == null ? (numberClass = loadClassByName(decodeString(""))) : numberClass, decodeString(""));
      ioTypeNames.put(dateClass == null ? (dateClass = loadClassByName(decodeString(""))) : dateClass, decodeString(""));

      // vtTypeCodes also maps void, so getIdlParamDecl finds a code for a void return.
      vtTypeCodes.put(void.class, decodeString(""));
      vtTypeCodes.put(boolean.class, decodeString(""));
      vtTypeCodes.put(byte.class, decodeString(""));
      vtTypeCodes.put(short.class, "");
      vtTypeCodes.put(char.class, "");
      vtTypeCodes.put(int.class, "");
      vtTypeCodes.put(long.class, "");
      vtTypeCodes.put(float.class, "");
      vtTypeCodes.put(double.class, "");
      vtTypeCodes.put(stringClass == null ? (stringClass = loadClassByName(decodeString(""))) : stringClass, "");
      vtTypeCodes.put(objectClass == null ? (objectClass = loadClassByName(decodeString(""))) : objectClass, decodeString(""));
      vtTypeCodes.put(numberClass == null ? (numberClass = loadClassByName(decodeString(""))) : numberClass, "");
      vtTypeCodes.put(dateClass == null ? (dateClass = loadClassByName(decodeString(""))) : dateClass, decodeString(""));

      // primitiveTypeNames covers the primitives only.
      primitiveTypeNames.put(boolean.class, decodeString(""));
      primitiveTypeNames.put(byte.class, decodeString(""));
      primitiveTypeNames.put(short.class, decodeString(""));
      primitiveTypeNames.put(char.class, decodeString(""));
      primitiveTypeNames.put(int.class, decodeString(""));
      primitiveTypeNames.put(long.class, decodeString(""));
      primitiveTypeNames.put(float.class, decodeString(""));
      primitiveTypeNames.put(double.class, decodeString(""));

      // outTypeNames covers the same twelve types as comTypeNames.
      outTypeNames.put(boolean.class, decodeString(""));
      outTypeNames.put(byte.class, decodeString(""));
      outTypeNames.put(short.class, decodeString(""));
      outTypeNames.put(char.class, decodeString(""));
      outTypeNames.put(int.class, decodeString(""));
      outTypeNames.put(long.class, decodeString(""));
      outTypeNames.put(float.class, decodeString(""));
      outTypeNames.put(double.class, decodeString(""));
      outTypeNames.put(stringClass == null ? (stringClass = loadClassByName(decodeString(""))) : stringClass, decodeString(""));
      outTypeNames.put(objectClass == null ? (objectClass = loadClassByName(decodeString(""))) : objectClass, decodeString(""));
      outTypeNames.put(numberClass == null ? (numberClass = loadClassByName(decodeString(""))) : numberClass, decodeString(""));
      outTypeNames.put(dateClass == null ? (dateClass = loadClassByName(decodeString(""))) : dateClass, decodeString(""));

      // typeSignatures covers the primitives and void; classes take the fallback in
      // getTypeSignature.
      typeSignatures.put(boolean.class, decodeString(""));
      typeSignatures.put(byte.class, "");
      typeSignatures.put(short.class, "");
      typeSignatures.put(char.class, "");
      typeSignatures.put(int.class, "");
      typeSignatures.put(long.class, "");
      typeSignatures.put(float.class, decodeString(""));
      typeSignatures.put(double.class, decodeString(""));
      typeSignatures.put(void.class, "");
   }
   
   /**
    * Must run before any constructor or getMemberName call, because both read nameMappings without
    * a null check; saveNameMappings writes new entries into this same table, so the caller's table
    * receives them.
    */
   static void setNameMappings(Hashtable h) {
      nameMappings = h;
   }
   /**
    * Call before constructing instances so stored Uuids are reused; constructors both read this
    * table and add entries for classes it lacks.
    */
   static void setClassUuids(Hashtable h) {
      classUuids = h;
   }
   /**
    * Returns the live table, including entries added by constructors, so it can be saved and
    * passed back to setClassUuids later.
    */
   static Hashtable getClassUuids() {
      return classUuids;
   }
   /**
    * Returns interfaceOrAbstract, so this is also true for abstract classes and for classes
    * without a public no-argument constructor.
    */
   public boolean isInterface() {
      return interfaceOrAbstract;
   }
   public Uuid getIid() {
      return iid;
   }
   public String getIdlClassName() {
      return idlClassName;
   }
  public String getIdlInterfaceName() {
      return idlInterfaceName;
   }
   /**
    * Returns the live vector, not a copy; changes made through it affect every writer.
    */
   public Vector getMethods() {
      return methods;
   }
   public Vector getFields() {
      return fields;
   }

   /**
    * Adds to nameMappings a unique name for each method whose toString() has no entry yet. The
    * first method with a given name keeps it; later ones get a numeric suffix that no method in
    * this class already uses. For example, with get(int), get(String) and a method named get2, the
    * second get tries get2, finds it taken, and is mapped to get3. Because the new entries go
    * straight into nameMappings, later candidate checks see names assigned earlier in the same
    * pass.
    */
   public void saveNameMappings() {
      for (Enumeration e = methods.elements(); e.hasMoreElements();) {
         Method m = (Method)e.nextElement();
         String memberName = getMemberName(m);

         // Methods already mapped by their exact signature keep that mapping.
         if (nameMappings.get(m.toString()) == null) {
            String methodName = memberName;
            Integer counter = (Integer)nameCounts.get(memberName);

            if (counter == null) {
               counter = new Integer(1);
               nameCounts.put(memberName, counter);
            }
            else {
               // Duplicate name: find a numbered suffix that no other method already uses.
               counter = new Integer(counter.intValue() + 1);
               boolean found;

               // Compares the candidate against the current mapped name of every method and, on a
               // clash, raises the counter and tries again.
               do {
                  found = false;
                  methodName = memberName + counter;
                  for (Enumeration e2 = methods.elements(); e2.hasMoreElements();) {
                     if (getMemberName((Member)e2.nextElement()).equals(methodName)) {
                        counter = new Integer(counter.intValue() + 1);
                        found = true;
                        break;
                     }
                  }
               } while (found);

               // The count stored is the last suffix used, so the next duplicate of this name
               // starts above it.
               nameCounts.remove(memberName);
               nameCounts.put(memberName, counter);
               memberName = memberName + counter;
            }
            // The key is the same toString() text that getMemberName looks up first, so later
            // lookups for this method return the new name.
            nameMappings.put(m.toString(), memberName);
         }
         else {
            // Name is already mapped; reset its count.
            nameCounts.put(memberName, new Integer(1));
         }
      }
   }

   /**
    * Writes the interface name, an events line only when hasEvents is set, and a class line only
    * for concrete classes, whose idlClassName is non-null.
    */
   void writeIdlNames(PrintStream ps) {
      ps.println(decodeString("") + idlInterfaceName + "");
      if (hasEvents) {
         ps.println(decodeString("") + idlInterfaceName + "");
      }
      if (idlClassName != null) {
         ps.println(decodeString("") + idlClassName + "");
      }
   }
   /**
    * Looks up the member's full toString() first, then its bare name with '$' as '.', and
    * otherwise uses that bare name; '$' in results becomes '.'. An empty mapping yields null,
    * which addMethod and addField treat as excluded. For example, an unmapped method named a$b
    * gives "a.b".
    */
   static String getMemberName(Member m) {
      String memberName = (String)nameMappings.get(m + "");
      if (memberName != null) {
         return memberName.length() == 0 ? null : memberName.replace('$', '.');
      }
      else {
         memberName = (String)nameMappings.get(m.getName().replace('$', '.'));
         if (memberName != null) {
            return memberName.length() == 0 ? null : memberName.replace('$', '.');
         }
         else {
            return m.getName().replace('$', '.');
         }
      }
   }
   /**
    * Writes the int block and then the string block; either is omitted when its vector is empty.
    */
   void writeConstants(PrintStream ps) {
      writeIntConstants(ps);
      writeStringConstants(ps);
   }
   void writeIntConstants(PrintStream ps) {
      // With no constants nothing is written, not even the opening and closing lines.
      if (intConstants.size() == 0) {
         return;
      }
      ps.println(decodeString("") + idlInterfaceName + decodeString(""));
      // Names already written, so when two fields map to the same name only the first is output.
      Vector constantsOutput = new Vector();
      for (Enumeration e = intConstants.elements(); e.hasMoreElements();) {
         Field f = (Field)e.nextElement();
         try {
            String constName = getMemberName(f);
            if (constName != null && constantsOutput.indexOf(constName) == -1) {
               // Reads the static field's value and prints it through longValue; if reading fails,
               // the exception is reported on standard output, that constant is skipped and the
               // loop goes on.
               Number constValue = (Number)f.get(null);
               ps.println(decodeString("") + idlInterfaceName + "" + constName + decodeString("") + constValue.longValue() + "");
               constantsOutput.addElement(constName);
            }
         }
         catch (Exception ex) {
            System.out.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, ex));
         }
      }
      ps.println(decodeString("") + idlInterfaceName + decodeString(""));
      ps.println("");
   }
   void writeStringConstants(PrintStream ps) {
      if (stringConstants.size() == 0) {
         return;
      }
      ps.println(decodeString("") + idlInterfaceName + decodeString(""));
      Vector constantsOutput = new Vector();
      for (Enumeration e = stringConstants.elements(); e.hasMoreElements();) {
         Field f = (Field)e.nextElement();
         try {
            String constName = getMemberName(f);
            if (constName != null && constantsOutput.indexOf(constName) == -1) {
               // A null String value makes toCharArray throw, which lands in the catch below and
               // skips that constant.
               String constValue = (String)f.get(null);
               String convertedValue = "";
               char[] c = constValue.toCharArray();
               // Escape special characters.
               for (int i = 0; i < c.length; i++) {
                  // Backslash, tab, form feed, newline and carriage return are each replaced with
                  // their own text; every other character is copied unchanged.
                  switch (c[i]) {
                     case '\\':
                        convertedValue = convertedValue + decodeString("");
                        break;
                     case '\t':
                        convertedValue = convertedValue + decodeString("");
                        break;
                     case '\f':
                        convertedValue = convertedValue + decodeString("");
                        break;
                     case '\n':
                        convertedValue = convertedValue + decodeString("");
                        break;
                     case '\r':
                        convertedValue = convertedValue + decodeString("");
                        break;
                     default:
                        convertedValue = convertedValue + c[i];
                        break;
                  }
               }
               // This line is prefixed with shortName, while the int constants use
               // idlInterfaceName.
               ps.println(decodeString("") + shortName + "" + constName + decodeString("") + convertedValue + decodeString(""));
               constantsOutput.addElement(constName);
            }
         }
         catch (Exception ex) {
            System.out.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, ex));
         }
      }
      ps.println(decodeString(""));
      ps.println("");
   }
   /**
    * Writes a record description to two streams in step: companionFile gets recordUuid,
    * typelibUuid and the Java class name, libraryFile gets a record declared under recordUuid, and
    * each kept field then adds one entry to both. Arrays, types with no vtTypeCodes entry
    * (anything but primitives, void and the four built-ins) and types whose code matches the one
    * excluded code are left out.
    */
   void writeStruct(PrintStream companionFile, PrintStream libraryFile,
                            String typelibUuid) {
      companionFile.println(decodeString(""));
      companionFile.println(decodeString("") + recordUuid + decodeString(""));
      companionFile.println(decodeString("") + typelibUuid + decodeString(""));
      companionFile.println(decodeString(""));
      companionFile.println(decodeString(""));
      companionFile.println(decodeString("") + sourceClass.getName().replace('$', '.') + decodeString(""));
      companionFile.println(decodeString(""));

      libraryFile.println(decodeString(""));
      libraryFile.println("");
      libraryFile.println(decodeString("") + recordUuid + "");
      libraryFile.println("");
      libraryFile.println(decodeString(""));
      libraryFile.println("");

      Hashtable baseNamesOutput = new Hashtable();

      for (Enumeration e = fields.elements(); e.hasMoreElements();) {
         Field f = (Field)e.nextElement();
         String vtType = (String)vtTypeCodes.get(f.getType());
         boolean isArray = f.getType().isArray();

         if (isArray || vtType == null || vtType.equals(decodeString(""))) {
            continue;
         }
         
         String memberName = getMemberName(f);
         // The library entry uses the mapped member name while the companion entry uses the raw
         // field name, so the two differ when nameMappings renames a field.
         libraryFile.println(decodeString("") + getIdlTypeName(f.getType()) + " " + memberName + "");
         companionFile.println(decodeString("") + f.getName().replace('$', '.') + decodeString("") + vtType + decodeString(""));
      }
      companionFile.println(decodeString(""));
      libraryFile.println(decodeString("") + idlClassName + decodeString(""));
   }
   /**
    * Writes up to three blocks: the main interface with all methods and then all properties; an
    * events interface repeating the methods when hasEvents is set; and, for concrete classes only,
    * a class block listing idlInterfaceName and each base interface. Method ids come from
    * getDispId, so they depend on the static counters and on the order of methods.
    */
   void writeIdl(PrintStream idlFile) {
      idlFile.println("");
      idlFile.println(decodeString(""));
      idlFile.println(decodeString("") + iid + decodeString(""));
      idlFile.println(decodeString("") + fullClassName + decodeString(""));
      idlFile.println(decodeString(""));
      idlFile.println(decodeString(""));
      idlFile.println("");
      idlFile.println(decodeString("") + idlInterfaceName + decodeString(""));

      // Seeding these two names with count 1 makes writeMethodDecl give a method with either name
      // the suffix 2 on its first occurrence; other counts left by saveNameMappings are kept for
      // this pass.
      nameCounts.put(decodeString(""), new Integer(1));
      nameCounts.put(decodeString(""), new Integer(1));

      // Starts at 1 to match generateFiles, which numbers the first field FIELD_DISPID_BASE + 1.
      int propertyId = 1;

      // Interface-declared methods are numbered from INTERFACE_DISPID_BASE + 1 in this pass;
      // class-declared methods keep the id cached in methodDispids.
      interfaceDispidCounter = 1;
      for (Enumeration e = methods.elements(); e.hasMoreElements();) {
         Method m = (Method)e.nextElement();

         writeMethodDecl(idlFile, m, getDispId(m));
      }

      // Property names are checked for uniqueness case-insensitively.
      fieldNames = new Hashtable();
      
      for (Enumeration e = fields.elements(); e.hasMoreElements();) {
         Field f = (Field)e.nextElement();
         // propertyId advances even for properties writePropertyDecl skips, keeping ids in line
         // with generateFiles.
         writePropertyDecl(idlFile, f, propertyId++);
      }
      idlFile.println(decodeString(""));

      if (hasEvents) {
         idlFile.println("");
         idlFile.println(decodeString("") + eventIid + decodeString(""));
         idlFile.println(decodeString("") + fullClassName + decodeString(""));
         idlFile.println("");
         idlFile.println(decodeString("") + idlInterfaceName + decodeString(""));
         idlFile.println(decodeString(""));
         idlFile.println(decodeString(""));

         // A fresh table with the same two seeds and a counter reset to 1 means the events block
         // gets the same names and interface ids as the main block.
         nameCounts = new Hashtable();
         nameCounts.put(decodeString(""), new Integer(1));
         nameCounts.put(decodeString(""), new Integer(1));

         propertyId = 1;

         interfaceDispidCounter = 1;
         for (Enumeration e = methods.elements(); e.hasMoreElements();) {
            Method m = (Method)e.nextElement();

            writeMethodDecl(idlFile, m, getDispId(m));
         }
         idlFile.println(decodeString(""));
      }

      // Interfaces, abstract classes and classes without a public no-argument constructor get no
      // class block.
      if (interfaceOrAbstract) {
         idlFile.println("");
         return;
      }

      idlFile.println("");
      idlFile.println(decodeString("") + classUuid + decodeString(""));
      idlFile.println(decodeString("") + fullClassName + decodeString(""));
      idlFile.println("");
      idlFile.println(decodeString("") + idlClassName + decodeString(""));
      idlFile.println(decodeString("") + idlInterfaceName + "");

      for (Enumeration e = baseInterfaces.elements(); e.hasMoreElements();) {
         Class baseInt = (Class)e.nextElement();
         // Each base interface must already be in Main.classesAnalyzed; if not, a RuntimeException
         // is thrown after part of the block has already been written.
         ClassMembers baseMembers = (ClassMembers)Main.classesAnalyzed.get(baseInt);
         if (baseMembers == null) {
            throw new RuntimeException(Messages.translate(Messages.CANNOT_FIND_WRAPPER_FOR_SOURCE_INTERFACE, baseInt));
         }

         idlFile.println(decodeString("") + baseMembers.idlInterfaceName + "");
      }
      
      idlFile.println(decodeString(""));
      idlFile.println("");
   }
   /**
    * Writes a getter, a setter when the field is not final, and a second setter for types
    * isWrappableObjectType accepts, all under FIELD_DISPID_BASE + propertyId. A property whose
    * lowercased name was already written in this pass is skipped, so for fields Count and count
    * only the first appears. Signature text longer than 200 characters is cut to 200 plus a
    * marker.
    */
   void writePropertyDecl(PrintStream idlFile, Field f, int propertyId) {
      String propSignature = f.toString();
      if (propSignature.length() > 200) {
         propSignature = propSignature.substring(0, 200) + decodeString("");
      }
      String propertyName = getMemberName(f);
      String lowerName = propertyName.toLowerCase();
      if (fieldNames.get(lowerName) == null) {
         fieldNames.put(lowerName, new Integer(1));
         idlFile.println(decodeString("") + Integer.toHexString(FIELD_DISPID_BASE + propertyId) + decodeString("") + propSignature + decodeString(""));
         idlFile.println(decodeString("") + propertyName + decodeString("") + getIdlTypeName(f.getType()) + decodeString(""));
         idlFile.println("");
         if (!Modifier.isFinal(f.getModifiers())) {
            idlFile.println(decodeString("") + Integer.toHexString(FIELD_DISPID_BASE + propertyId) + decodeString("") + propSignature + decodeString(""));
            idlFile.println(decodeString("") + propertyName + decodeString("") + getIdlTypeName(f.getType()) + decodeString(""));
            idlFile.println("");
            if (isWrappableObjectType(f.getType())) {
               // A second setter for object types.
               idlFile.println(decodeString("") + Integer.toHexString(FIELD_DISPID_BASE + propertyId) + decodeString("") + propSignature + decodeString(""));
               idlFile.println(decodeString("") + propertyName + decodeString("") + getIdlTypeName(f.getType()) + decodeString(""));
               idlFile.println("");
            }
         }
      }
   }      
   /**
    * Writes the hex id and signature text (cut to 200 characters plus a marker), then the name and
    * one entry per parameter numbered from 1, with each later entry on its own line. A non-void
    * return is written as a final entry. Unless Main.mapAll is set, a repeated name gets its count
    * as a suffix, so the second get becomes get2. For example, boolean f(int, String) gives three
    * entries, the first on the declaration line.
    */
   void writeMethodDecl(PrintStream idlFile, Method m, int dispId) {
      String methodSignature = m.toString();
      if (methodSignature.length() > 200) {
         methodSignature = methodSignature.substring(0, 200) + decodeString("");
      }
      idlFile.println(decodeString("") + Integer.toHexString(dispId) + decodeString("") + methodSignature + decodeString(""));
      String methodName = getMemberName(m);
      if (!Main.mapAll) {
         Integer counter = (Integer)nameCounts.get(methodName);

         if (counter == null) {
            counter = new Integer(1);
            nameCounts.put(methodName, counter);
         }
         else {
            // Duplicate method name: append the count to keep it unique.
            counter = new Integer(counter.intValue() + 1);
            nameCounts.remove(methodName);
            nameCounts.put(methodName, counter);
            methodName += counter;
         }
      }
      String methodDecl = decodeString("") + methodName + "";
      idlFile.print(methodDecl);
      // Indentation for continuation lines.
      String indent = "";
      // Continuation lines are padded with one space per character of the declaration prefix, so
      // they line up after it.
      for (int i = 0; i < methodDecl.length(); i++) {
         indent += " ";
      }

      Class[] parameterTypes = m.getParameterTypes();
      for (int i = 0; i < parameterTypes.length; i++) {
         if (i != 0) {
            idlFile.println("");
            idlFile.print(indent);
         }
         idlFile.print(decodeString("") + getIdlTypeName(parameterTypes[i]) + decodeString("") + (i + 1));
      }
      Class ret = m.getReturnType();
      if (ret != void.class) {
         if (parameterTypes.length != 0) {
            idlFile.println("");
            idlFile.print(indent);
         }
         idlFile.print(decodeString("") + getIdlTypeName(ret) + decodeString(""));
      }
      idlFile.println(decodeString(""));
      idlFile.println("");
   }
   /**
    * True for any non-primitive, non-array type other than String, Number and Date, so Object and
    * interfaces count; such fields get the extra setter in both writePropertyDecl and
    * generateFiles.
    */
   private boolean isWrappableObjectType(Class type) {
      if (type.isPrimitive() || type.isArray()) {
         return false;
      }
      if (type == (stringClass == null ? (stringClass = loadClassByName(decodeString(""))) : stringClass) ||
          type == (numberClass == null ? (numberClass = loadClassByName(decodeString(""))) : numberClass) ||
          type == (dateClass == null ? (dateClass = loadClassByName(decodeString(""))) : dateClass)) {
         return false;
      }
      return true;
   }
   /**
    * Uses the comTypeNames entry if there is one, otherwise one fixed name for any array whatever
    * its element type, otherwise the analyzed ClassMembers' class name, or its interface name when
    * it has no class name. Throws a RuntimeException for a type that has not been analyzed.
    */
   private String getIdlTypeName(Class type) {
      String comTypeName = (String)comTypeNames.get(type);
      if (comTypeName != null) {
         return comTypeName;
      }
      if (type.isArray()) {
         return decodeString("");
      }
      ClassMembers typeMembers = (ClassMembers)Main.classesAnalyzed.get(type);
      if (typeMembers == null) {
         throw new RuntimeException(Messages.translate(Messages.CANNOT_FIND_WRAPPER_FOR, type));
      }
      return (typeMembers.idlClassName != null ? typeMembers.idlClassName : typeMembers.idlInterfaceName) + "";
   }
   /**
    * Overwrites the characters at indices 11, 16, 21 and 26 of the prefixed Uuid text with
    * underscores; setCharAt throws StringIndexOutOfBoundsException if that text is shorter than 27
    * characters.
    */
   static String formatUuid(Uuid iid) {
      StringBuffer sb = new StringBuffer(decodeString("") + iid);
      sb.setCharAt(11, '_');
      sb.setCharAt(16, '_');
      sb.setCharAt(21, '_');
      sb.setCharAt(26, '_');
      return sb.toString();
   }
   /**
    * Writes one getIdlParamDecl entry per parameter, numbered from 0 with isReturn false, then one
    * entry for the return type with isReturn true, so a void return gets its own flag.
    */
   void writeMethodSignature(Method m, int vtableSlot, PrintStream pw) {
      pw.println(decodeString(""));
      Class[] parameterTypes = m.getParameterTypes();
      for (int i = 0; i < parameterTypes.length; i++) {
         pw.print(decodeString(""));
         pw.print(getIdlParamDecl(parameterTypes[i], decodeString("") + i, false));
         pw.println(decodeString(""));
      }
      pw.print(decodeString(""));
      pw.print(getIdlParamDecl(m.getReturnType(), decodeString(""), true));
      pw.println("");
      pw.println(decodeString(""));
   }
   /**
    * For a non-void method, first writes a result variable whose type comes from
    * getTypeDisplayName and getTypeSignature. Arguments are listed by 0-based index, each
    * primitive one with its primitiveTypeNames entry. Then comes a line with the Java method name
    * and vtableSlot, a line carrying Messages.UNEXPECTED_EXCEPTION_TEXT, and, for non-void
    * methods, a final line using the return type.
    */
   void writeMethodWrapper(Method m, int vtableSlot, PrintStream pw) {
      Class ret = m.getReturnType();
      if (ret != void.class) {
         pw.println(decodeString("") + getTypeDisplayName(ret) + decodeString("") + getTypeSignature(ret) + decodeString(""));
      }
      else {
         pw.println(decodeString(""));
      }
      Class[] parameterTypes = m.getParameterTypes();
      pw.print(decodeString(""));
      for (int i = 0; i < parameterTypes.length; i++) {
         if (parameterTypes[i].isPrimitive()) {
            pw.print(decodeString("") + primitiveTypeNames.get(parameterTypes[i]) + decodeString("") + i + decodeString(""));
         }
         else {
            pw.print("" + i + decodeString(""));
         }
      }
      pw.println(decodeString(""));
      pw.println(decodeString(""));
      pw.println(decodeString("") + m.getName().replace('$', '.') + decodeString("") + vtableSlot + decodeString(""));
      pw.println(decodeString(""));
      pw.println(decodeString("") + Messages.UNEXPECTED_EXCEPTION_TEXT + decodeString(""));
      pw.println(decodeString(""));
      if (ret != void.class) {
         pw.println(decodeString("") + getTypeDisplayName(ret) + decodeString(""));
      }
   }
   /**
    * An interface counts as wrapped when it has a public field of one fixed name whose type is
    * String; if getField throws, the result is false. A class counts as wrapped when its direct
    * superclass is baseComponentClass or it is assignable to eventListenerClass. The println calls
    * only print diagnostics for names containing fixed text and do not change the result.
    */
   static boolean isAlreadyWrapped(Class c) {
      if (c.toString().indexOf(decodeString("")) != -1) {
         System.out.println(Messages.translate(Messages.WAS_GENERATED_BY_COM2JAVA, c));
      }
      if (c.isInterface()) {
         try {
            if (c.toString().indexOf(decodeString("")) != -1) {
               System.out.println("" + (c.getField(decodeString("")).getType() == (stringClass == null ? (stringClass = loadClassByName(decodeString(""))) : stringClass)));
            }
            return c.getField(decodeString("")).getType() == (stringClass == null ? (stringClass = loadClassByName(decodeString(""))) : stringClass);
         }
         catch (Throwable ex) {
            return false;
         }
      }
      else
         try {
         if (c.getSuperclass() == (baseComponentClass == null ? (baseComponentClass = loadClassByName(decodeString(""))) : baseComponentClass)) {
            return true;
         }
         else
            if ((eventListenerClass == null ? (eventListenerClass = loadClassByName(decodeString(""))) : eventListenerClass).isAssignableFrom(c)) {
               if (c.toString().indexOf(decodeString("")) != -1) {
                  System.out.println(Messages.YES);
               }
               return true;
            }
         }
         catch (NoClassDefFoundError ex) {
            // A class that cannot be loaded is neither c's superclass nor a type of c.
         }
      return false;
   }
   /**
    * Does nothing for already-wrapped classes, and reports progress to statusField if one is
    * given, otherwise to standard output. It writes the wrapper file named from formatUuid(iid),
    * then, when hasEvents is set, a second file named from formatUuid(eventIid). Slot numbers are
    * position in methods plus 7 and advance for skipped methods too, so the third method always
    * gets slot 9. Each stream is closed in its own finally block even when writing throws.
    */
   void generateFiles(TextField statusField, String outputPath) throws IOException {
      if (isAlreadyWrapped(sourceClass)) {
         return;
      }
      if (statusField != null) {
         statusField.setText(Messages.translate(Messages.CREATING_WRAPPER_FOR, sourceClass));
      }
      else {
         System.out.println(Messages.translate(Messages.CREATING_WRAPPER_FOR, sourceClass));
      }

      boolean isInterface = sourceClass.isInterface();
      String baseName = formatUuid(iid) + decodeString("");
      String fullName = baseName + decodeString("");
      File wrapperFile = new File(outputPath, fullName);
      // FileOutputStream truncates an existing file of the same name.
      PrintStream pw = new PrintStream(new FileOutputStream(wrapperFile));
      try {

      if (headerPrefix != "") {
         pw.println(decodeString("") + headerPrefix + "");
      }
      pw.println(decodeString(""));
      pw.print(decodeString("") + baseName + decodeString(""));
      if (isInterface) {
         pw.print(decodeString("") + sourceClass.getName().replace('$', '.'));
      }
      pw.println(decodeString(""));
      pw.println(decodeString("") + sourceClass.getName().replace('$', '.') + decodeString(""));
      pw.println("");
      pw.println(decodeString("") + Version.getVersion() + decodeString(""));
      pw.println("");
      if (isInterface) {
         pw.println(decodeString("") + baseName + decodeString(""));
         pw.println(decodeString("") + iid + decodeString(""));
         pw.println(decodeString(""));
         pw.println("");
      }
      // Name-and-parameter text of the methods whose declarations have been written, used to skip
      // repeats.
      Vector writtenSignatures = new Vector();
      int methodIdBase = 0;
      for (Enumeration e = methods.elements(); e.hasMoreElements();) {
         Method m = (Method)e.nextElement();

         Class[] parameterTypes = m.getParameterTypes();
         Class ret = m.getReturnType();

         // With emitOutput false, every method, whether of a class or an interface, first gets an
         // inline block at slot methodIdBase + 7.
         if (!emitOutput) {
            pw.print(decodeString("") + (methodIdBase + 7) + decodeString(""));
            pw.println(decodeString("") + sourceClass.getName().replace('$', '.') + decodeString(""));
            for (int i = 0; i < parameterTypes.length; i++) {
               pw.print(decodeString("") + getTypeDisplayName(parameterTypes[i]) + decodeString("") + i + decodeString(""));
               pw.println(getIdlFieldDecl(parameterTypes[i], "" + i) + "");
            }
            pw.println(decodeString(""));
            if (ret != void.class) {
               pw.println(decodeString("") + getTypeDisplayName(ret) + decodeString("") + getTypeSignature(ret) + "");
            }
            pw.println(decodeString(""));
            if (ret != void.class) {
               pw.print(decodeString(""));
            }
            else {
               pw.print(decodeString(""));
            }
            pw.print(decodeString("") + m.getName().replace('$', '.') + "");
            for (int j = 0; j < parameterTypes.length; j++) {
               if (j != 0) {
                  pw.print(decodeString(""));
               }
               pw.print("" + j);
            }
            pw.println(decodeString(""));
            pw.println(decodeString(""));
            if (ret != void.class) {
               pw.println(decodeString("") + getOutParamDecl(ret, decodeString("")) + "");
            }
            pw.println(decodeString(""));
            pw.println(decodeString(""));
         }
         // For classes only the slot counter advances; the declaration part below is written for
         // interfaces only.
         if (!isInterface) {
            methodIdBase++;
            continue;
         }
         // sig starts at the method name inside toString() and nameAndParams ends at the first
         // ')', so "public abstract int p.Shape.size(int) throws E" gives "size(int)".
         String fullSig = m.toString();
         String sig = fullSig.substring(fullSig.indexOf(m.getName().replace('$', '.')));
         String nameAndParams = sig.substring(0, sig.indexOf(')') + 1);

         // Methods differing only by return type: only the first one is written.
         if (writtenSignatures.contains(nameAndParams)) {
            // Skipped methods still advance the counter, so later slots stay tied to positions in
            // methods.
            methodIdBase++;
            continue;
         }
         writtenSignatures.addElement(nameAndParams);
         // The text from the first ')' on, such as ")" or ") throws java.io.IOException", is
         // copied after the written parameter list.
         String moreSig = fullSig.substring(fullSig.indexOf(')'));
         pw.print(decodeString("") + getTypeDisplayName(ret) + " " + m.getName().replace('$', '.') + "");
         for (int i = 0; i < parameterTypes.length; i++) {
            if (i != 0) {
               pw.print(decodeString(""));
            }
            pw.print(getTypeDisplayName(parameterTypes[i]) + decodeString("") + i);
         }
         pw.println(moreSig + decodeString(""));

         if (emitOutput) {
            writeMethodWrapper(m, methodIdBase + 7, pw);
         }
         else {
            pw.println(decodeString(""));
            pw.println(decodeString("") + m.getName().replace('$', '.') + decodeString(""));
            for (int i = 0; i < parameterTypes.length; i++) {
               pw.println(decodeString("") + getOutParamDecl(parameterTypes[i], "" + i) + "");
            }
            pw.println(decodeString("") + m.getName().replace('$', '.') + decodeString("") + (methodIdBase + 7) + decodeString(""));
            if (ret != void.class) {
               pw.print(decodeString("") + getTypeDisplayName(ret) + decodeString(""));
               pw.println(getIdlFieldDecl(ret, decodeString("")) + "");
            }
            pw.println(decodeString(""));
            if (ret != void.class) {
               pw.println(decodeString(""));
            }
            pw.println(decodeString(""));
            pw.println(decodeString(""));
            pw.println(decodeString(""));
         }
         pw.println(decodeString(""));
         methodIdBase++;
      }

      // Writes field accessors only when emitOutput is false: a getter slot, a setter slot for
      // non-final fields, and a third for wrappable object types. For example, after three methods
      // a non-final int a gets slots 10 and 11 and a final String b gets slot 12.
      for (Enumeration e = fields.elements(); e.hasMoreElements();) {
         Field f = (Field)e.nextElement();

         if (emitOutput) {
            continue;
         }
         pw.print(decodeString("") + (methodIdBase + 7) + decodeString(""));
         pw.println(decodeString("") + sourceClass.getName().replace('$', '.') + decodeString(""));
         pw.println(decodeString("") + getOutParamDecl(f.getType(), decodeString("") + f.getName().replace('$', '.')) + "");
         pw.println(decodeString(""));
         pw.println(decodeString(""));
         methodIdBase++;
         if (Modifier.isFinal(f.getModifiers())) {
            continue;
         }
         pw.print(decodeString("") + (methodIdBase + 7) + decodeString(""));
         pw.println(decodeString("") + sourceClass.getName().replace('$', '.') + decodeString(""));
         pw.println(decodeString("") + f.getName().replace('$', '.') + decodeString("") + getIdlFieldDecl(f.getType(), f.getName().replace('$', '.')) + "");
         pw.println(decodeString(""));
         pw.println(decodeString(""));
         methodIdBase++;

         if (!isWrappableObjectType(f.getType())) {
            continue;
         }
         pw.print(decodeString("") + (methodIdBase + 7) + decodeString(""));
         pw.println(decodeString("") + sourceClass.getName().replace('$', '.') + decodeString(""));
         pw.println(decodeString("") + f.getName().replace('$', '.') + decodeString("") + getIdlFieldDecl(f.getType(), f.getName().replace('$', '.')) + "");
         pw.println(decodeString(""));
         pw.println(decodeString(""));
         methodIdBase++;
      }

      // Writes the iid and a name built from headerPrefix and baseName, then one entry per method
      // with the same id writeIdl gave it, since the interface counter restarts at 1 and class ids
      // come from the cache, plus its parameters and writeMethodSignature at slot methodNumber +
      // 7.
      if (emitOutput) {
         pw.println(decodeString(""));
         String prefix = headerPrefix == "" ? "" : headerPrefix + "";
         pw.println(decodeString("") + iid + decodeString("") + prefix + baseName + decodeString(""));

         int methodNumber = 0;

         interfaceDispidCounter = 1;
         for (Enumeration e = methods.elements(); e.hasMoreElements();) {
            Method m = (Method)e.nextElement();
            pw.println(decodeString("") + m.getName().replace('$', '.') + decodeString(""));
            pw.println(decodeString("") + Integer.toHexString(getDispId(m)) + "");
            pw.print(decodeString(""));

            Class parameterTypes[] = m.getParameterTypes();
            for (int i = 0; i < parameterTypes.length; i++) {
               pw.print(getParamTypeName(parameterTypes[i]) + decodeString(""));
            }
            pw.println(decodeString(""));
            writeMethodSignature(m, methodNumber + 7, pw);
            methodNumber++;
         }

         // Each property keeps the library file's dispid for its get and put.
         int propertyId = 0;
         for (Enumeration e = fields.elements(); e.hasMoreElements();) {
            Field f = (Field)e.nextElement();
            propertyId++;

            pw.println(decodeString("") + f.getName().replace('$', '.') + decodeString(""));
            pw.println(decodeString("") + Integer.toHexString(FIELD_DISPID_BASE + propertyId) + "");
            pw.println(decodeString(""));
            pw.println(decodeString(""));
            pw.print(decodeString(""));
            pw.print(getIdlParamDecl(f.getType(), decodeString(""), true));
            pw.println(decodeString(""));
            methodNumber++;
            if (Modifier.isFinal(f.getModifiers())) {
               continue;
            }
            pw.println(decodeString("") + f.getName().replace('$', '.') + decodeString(""));
            pw.println(decodeString("") + Integer.toHexString(FIELD_DISPID_BASE + propertyId) + "");
            pw.println(decodeString("") + getParamTypeName(f.getType()) + decodeString(""));
            pw.println(decodeString(""));
            pw.print(decodeString(""));
            pw.print(getIdlParamDecl(f.getType(), decodeString(""), false));
            pw.println(decodeString(""));
            pw.print(decodeString(""));
            pw.print(getIdlParamDecl(void.class, decodeString(""), true));
            pw.println(decodeString(""));
            methodNumber++;

            if (!isWrappableObjectType(f.getType())) {
               continue;
            }
            pw.println(decodeString("") + f.getName().replace('$', '.') + decodeString(""));
            pw.println(decodeString("") + Integer.toHexString(FIELD_DISPID_BASE + propertyId) + "");
            pw.println(decodeString("") + getParamTypeName(f.getType()) + decodeString(""));
            pw.println(decodeString(""));
            pw.print(decodeString(""));
            pw.print(getIdlParamDecl(f.getType(), decodeString(""), false));
            pw.println(decodeString(""));
            pw.println(decodeString(""));
            pw.print(getIdlParamDecl(void.class, decodeString(""), true));
            pw.println(decodeString(""));
            methodNumber++;
         }
         pw.println(decodeString(""));
         pw.println(decodeString(""));
      }
      pw.println("");

      if (hasEvents) {
         // The events file has its own stream and finally block, so it is closed even if writing
         // it throws; pw is closed by the outer finally.
         String eventBaseName = formatUuid(eventIid) + decodeString("");
         String eventFileName = eventBaseName + decodeString("");
         File eventFile = new File(outputPath, eventFileName);
         PrintStream eventPw = new PrintStream(new FileOutputStream(eventFile));
         try {
         if (headerPrefix != "") {
            eventPw.println(decodeString("") + headerPrefix + "");
         }
         eventPw.println(decodeString(""));
         eventPw.println(decodeString("") + eventBaseName + decodeString("") + sourceClass.getName().replace('$', '.') + decodeString(""));
         eventPw.println(decodeString("") + sourceClass.getName().replace('$', '.') + decodeString(""));
         eventPw.println("");
         eventPw.println("");
         eventPw.println(decodeString("") + Version.getVersion() + decodeString(""));
         eventPw.println("");
         eventPw.println(decodeString("") + eventBaseName + decodeString(""));
         eventPw.println(decodeString("") + eventIid + decodeString(""));
         eventPw.println(decodeString(""));
         eventPw.println("");

         Method[] allMethods = (Method[])methods.toArray(new Method[0]);
         interfaceDispidCounter = 1;
         for (int j = 0; j < allMethods.length; j++) {
            String name = allMethods[j].getName().replace('$', '.');
            // Excluded names are skipped before getDispId is called.
            if (excludedMethodNames.contains(name)) {
               continue;
            }
            String fullSig = allMethods[j].toString();
            String moreSig = fullSig.substring(fullSig.indexOf(')'));
            Class[] parameterTypes = allMethods[j].getParameterTypes();

            // A non-void method is reported on standard error and written with only its
            // declaration and a fixed message, without the dispatch body below.
            if (allMethods[j].getReturnType() != void.class) {
               // Event methods must return void.
               System.err.println(Messages.translate(Messages.METHOD_DECL_NOT_CONFIRMED_TO_EVENT_STANDARD, fullSig));
               eventPw.print(decodeString("") + getTypeDisplayName(allMethods[j].getReturnType()) + " " + allMethods[j].getName().replace('$', '.') + "");
               for (int i = 0; i < parameterTypes.length; i++) {
                  if (i != 0) {
                     eventPw.print(decodeString(""));
                  }
                  eventPw.print(getTypeDisplayName(parameterTypes[i]) + decodeString("") + i);
               }
               eventPw.println(moreSig + decodeString(""));
               eventPw.println(decodeString("") + Messages.METHOD_NOT_CONFORMED_TO_STANDARD_EVENT_SPEC + decodeString(""));
               eventPw.println(decodeString(""));
               continue;
            }
            eventPw.print(decodeString("") + name + "");
            for (int i = 0; i < parameterTypes.length; i++) {
               // Parameters in this file are numbered from 1, unlike the 0-based numbering in the
               // wrapper file.
               eventPw.print(getTypeName(parameterTypes[i]) + decodeString("") + (i + 1));
               if (i != parameterTypes.length - 1) {
                  eventPw.print("");
               }
            }
            eventPw.println(moreSig + decodeString(""));
            eventPw.println(decodeString(""));
            eventPw.print(decodeString(""));

            for (int i = 0; i < parameterTypes.length; i++) {
               // Arrays use their element type's code plus 0x2000, and types with no code use 9;
               // so an int[] gets int's code plus 0x2000, and an array of an analyzed class gets 9
               // + 0x2000 = 8201.
               Class elementType = parameterTypes[i].isArray() ? parameterTypes[i].getComponentType() : parameterTypes[i];
               String vtCode = (String)vtTypeCodes.get(elementType);
               int vtType = vtCode == null ? 9 :
                            Integer.parseInt(vtCode);
               if (parameterTypes[i].isArray()) {
                  vtType += 0x2000;
                  eventPw.print(decodeString("") + (i + 1) + decodeString("") + vtType +
                           decodeString("") + getTypeName(parameterTypes[i]) + decodeString("") + (i + 1) +
                           decodeString(""));
               }
               else {
                  eventPw.print(decodeString("") + (i + 1) + decodeString("") + vtType +
                           decodeString("") + (i + 1) + decodeString(""));
               }
            }
            eventPw.println(decodeString(""));
            eventPw.println(decodeString("") + name + decodeString("") + getDispId(allMethods[j]) + decodeString(""));
            eventPw.println(decodeString(""));
            eventPw.println(decodeString(""));
            eventPw.println(decodeString(""));
            eventPw.println(decodeString(""));
            eventPw.println("");
         }
         eventPw.println("");
         }
         finally {
            eventPw.close();
         }
      }
      }
      finally {
         pw.close();
      }
   }
   /**
    * Unwraps one array level only: for int[] it uses int's name plus a suffix, while for int[][]
    * the component's getName() is "[I".
    */
   String getTypeName(Class c) {
      if (!c.isArray()) {
         return c.getName().replace('$', '.');
      }
      return c.getComponentType().getName().replace('$', '.') + decodeString("");
   }
   /**
    * Any Exception from Class.forName gives null, which turns off events for every class.
    */
   private static Class loadEventBaseClass() {
      try {
         return Class.forName(decodeString(""));
      }
      catch (Exception ex) {
         return null;
      }
   }
   /**
    * Non-primitive types use getTypeDisplayName plus a suffix; primitives use their
    * primitiveTypeNames entry plus a suffix.
    */
   static String getParamTypeName(Class c) {
      if (!c.isPrimitive()) {
         return getTypeDisplayName(c) + decodeString("");
      }
      return primitiveTypeNames.get(c) + decodeString("");
   }
   /**
    * The flag is 2 for parameters, 8 for a void return and 20 for any other return, and arrays are
    * treated as Object. A type with a vtTypeCodes entry gets the short form, an unanalyzed class a
    * generic form, and an analyzed class a form carrying its iid and formatUuid(iid). For example,
    * a String return gives flag 20 with String's code.
    */
   static String getIdlParamDecl(Class c, String paramName, boolean isReturn) {
      int pflag = 2;
      if (isReturn) {
         if (c.equals(void.class)) {
            pflag = 8;
         }
         else {
            pflag = 20;
         }
      }
      if (c.isArray()) {
         c = objectClass == null ? (objectClass = loadClassByName(decodeString(""))) : objectClass;
      }
      String vtType = (String)vtTypeCodes.get(c);
      if (vtType != null) {
         return "" + paramName + decodeString("") + vtType + decodeString("") + pflag + decodeString("");
      }

      ClassMembers targetMembers = (ClassMembers)Main.classesAnalyzed.get(c);

      if (targetMembers == null) {
         return "" + paramName + decodeString("") + pflag + decodeString("");
      }

      return "" + paramName + decodeString("") + pflag + decodeString("") + targetMembers.iid + decodeString("") + formatUuid(targetMembers.iid) + decodeString("") + decodeString("");
   }
   /**
    * Produces one of five forms: a tabled type; a non-array class with or without an analyzed
    * wrapper, the latter adding formatUuid of its iid; an array of a primitive, String, Number or
    * Date; an array of arrays, naming the element one level further in; or any other array, which
    * names the element class twice.
    */
   static String getIdlFieldDecl(Class c, String propertyName) {
      String idlType = (String)ioTypeNames.get(c);
      if (idlType != null) {
         return idlType + "" + propertyName + decodeString("");
      }
      if (!c.isArray()) {
         ClassMembers targetMembers = (ClassMembers)Main.classesAnalyzed.get(c);
         if (targetMembers == null) {
            return "" + c.getName().replace('$', '.') + decodeString("") +
               propertyName + decodeString("");
         }
         return "" + c.getName().replace('$', '.') + decodeString("") + propertyName +
            decodeString("") + formatUuid(targetMembers.iid) + decodeString("") + decodeString("");
      }
      Class comp = c.getComponentType();
      if (comp.isPrimitive() || comp == (stringClass == null ? (stringClass = loadClassByName(decodeString(""))) : stringClass) ||
          comp == (numberClass == null ? (numberClass = loadClassByName(decodeString(""))) : numberClass) ||
          comp == (dateClass == null ? (dateClass = loadClassByName(decodeString(""))) : dateClass)) {
         return "" + comp.getName().replace('$', '.') + decodeString("") + propertyName + decodeString("");
      }
      else if (comp.isArray()) {
         // Only one more level is unwrapped, so for int[][][] the name used is that of int[],
         // which is "[I".
         comp = comp.getComponentType();
         return "" + comp.getName().replace('$', '.') + decodeString("") + propertyName + decodeString("");
      }
      else {
         return "" + comp.getName().replace('$', '.') + decodeString("") +
             decodeString("") + propertyName + decodeString("") + comp.getName().replace('$', '.') +
            decodeString("");
      }
   }
   /**
    * Tabled types use their outTypeNames prefix, non-array classes use one of two forms depending
    * on whether they are analyzed (the analyzed form adds the iid), and every array shares one
    * form.
    */
   static String getOutParamDecl(Class c, String propertyName) {
      String idlOutDecl = (String)outTypeNames.get(c);
      if (idlOutDecl != null) {
         return idlOutDecl + propertyName + decodeString("") + propertyName + decodeString("");
      }
      if (!c.isArray()) {
         ClassMembers targetMembers = (ClassMembers)Main.classesAnalyzed.get(c);
         if (targetMembers == null) {
            return decodeString("") + propertyName + decodeString("") + propertyName +
               decodeString("");
         }
         return decodeString("") + propertyName + decodeString("") + propertyName + decodeString("") +
            targetMembers.iid + decodeString("");
      }
      return decodeString("") + propertyName + decodeString("") + propertyName +
         decodeString("");
   }
   /**
    * Primitives and void use their typeSignatures entry; every other type gets the single fallback
    * value.
    */
   static String getTypeSignature(Class c) {
      String signature = (String)typeSignatures.get(c);
      if (signature == null) {
         signature = decodeString("");
      }
      return signature;
   }

   /**
    * The order matters: Uuids are settled first, interfaceOrAbstract is computed before
    * computeNames reads it, and methods are sorted before being added so that positions, and with
    * them slots and ids, do not depend on getMethods' unspecified order. Each accepted member
    * queues its types for analysis.
    */
   ClassMembers(Class c, String libName) {
      if (debug) {
         System.out.println(c);
      }
      sourceClass = c;
      this.libName = libName;
      // Nested classes are stored under the dotted form, so p.Outer$Inner is keyed as
      // p.Outer.Inner.
      String[] classUuidStrs = (String[])classUuids.get(c.getName().replace('$', '.'));
      if (classUuidStrs == null) {
         // The array order of classUuid, iid and eventIid must match the indices read back below.
         String newUuids[] = new String[]
            {
            classUuid + "",
            iid + "",
            eventIid + "",
            };

         classUuids.put(c.getName().replace('$', '.') + "", newUuids);
      }
      else {
         classUuid = new Uuid(classUuidStrs[0]);
         iid = new Uuid(classUuidStrs[1]);
         eventIid = new Uuid(classUuidStrs[2]);
      }
      interfaceOrAbstract = c.isInterface();

      if (!interfaceOrAbstract) {
         interfaceOrAbstract = (c.getModifiers() & Modifier.ABSTRACT) != 0;
      }
      if (!interfaceOrAbstract) {
         try {
            // getConstructor() with no arguments finds only a public no-argument constructor;
            // without one, the class is treated like an abstract one.
            c.getConstructor();
         }
         catch (NoSuchMethodException ex) {
            interfaceOrAbstract = true;
         }
      }

      computeNames();

      Method[] classMethods = c.getMethods();
      Arrays.sort(classMethods, new MethodNameComparator());

      boolean mustMapAllNamesWarningIssued = false;

      // The warning is printed at most once per class, only for interfaces, and only when
      // addMethod rejected a method whose name is not reserved; it also sets the static
      // wrappersWontCompile.
      for (int i = 0; i < classMethods.length; i++) {
         boolean methodAdded = addMethod(classMethods[i]);
         if (!mustMapAllNamesWarningIssued &&
             c.isInterface() && !methodAdded &&
             !reservedMethodNames.contains(classMethods[i].getName().replace('$', '.'))) {
            System.err.println(Messages.translate(Messages.GENERATED_WRAPPERS_WILL_NOT_COMPILE, classMethods[i]));
            mustMapAllNamesWarningIssued = true;
            wrappersWontCompile = true;
         }
      }

      // getFields returns public fields, including inherited ones.
      Field[] classFields = c.getFields();
      for (int i = 0; i < classFields.length; i++) {
         addField(classFields[i]);
      }
   }
   private void computeNames() {
      // Remove the dots from the class name, capitalizing each following part.
      shortName = sourceClass.getName().replace('$', '.');
      int i = shortName.indexOf('.');
      while (i != -1) {
         String prefix = shortName.substring(0, i);
         String suffix = shortName.substring(i + 1);
         suffix = suffix.substring(0, 1).toUpperCase() + suffix.substring(1);
         shortName = prefix + suffix;
         i = shortName.indexOf('.');
      }
      shortName = shortName.substring(0, 1).toUpperCase() + shortName.substring(1);
      fullClassName = decodeString("") + sourceClass.getName().replace('$', '.') + decodeString("");

      hasEvents = sourceClass.isInterface() &&
         eventBaseClass != null && eventBaseClass.isAssignableFrom(sourceClass);

      // The key is Class.toString(), such as "class pkg.Foo" or "interface pkg.Bar"; a mapped
      // value replaces shortName in both generated names.
      String sourceName = (String)nameMappings.get(sourceClass + "");
      if (sourceName == null) {
         sourceName = shortName;
      }
      // A concrete class gets the same text as interface name and class name, and never has
      // events.
      if (!interfaceOrAbstract) {
         idlInterfaceName = "" + sourceName;
         idlInterfaceName = idlInterfaceName.replace('$', '.');
         idlClassName = sourceName;
         idlClassName = idlClassName.replace('$', '.');
         hasEvents = false;
      }
      else {
         idlInterfaceName = sourceName;
         idlInterfaceName = idlInterfaceName.replace('$', '.');
         idlClassName = null;
      }
   }
   /**
    * Returns whether the method was kept. It is dropped when its name maps to empty, when its name
    * has the first fixed start and end in a non-interface class, when its return or any parameter
    * type is excluded, or when it is a one-parameter method matching the second fixed start and
    * end in a class; that method's parameter type is queued and recorded as a base interface. Kept
    * methods queue their return and parameter types.
    */
   private boolean addMethod(Method m) {
      if (debug) {
         System.out.println(decodeString("") + m);
      }
      String memberName = getMemberName(m);
      if (memberName == null) {
         return false;
      }

      String methodName = m.getName().replace('$', '.');
      Class parameterTypes[] = m.getParameterTypes();

      if (methodName.startsWith(decodeString("")) && methodName.endsWith(decodeString("")) && !sourceClass.isInterface()) {
         return false;
      }

      if (methodName.startsWith(decodeString("")) && methodName.endsWith(decodeString("")) && parameterTypes.length == 1) {

         queueTypeForAnalysis(parameterTypes[0]);

         if (!sourceClass.isInterface()) {
            baseInterfaces.insertElementAt(parameterTypes[0], 0);
            return false;
         }
      }
      
      if (isExcludedType(m.getReturnType())) {
         return false;
      }

      for (int i = 0; i < parameterTypes.length; i++) {
         if (isExcludedType(parameterTypes[i])) {
            return false;
         }
      }
      methods.addElement(m);
      queueTypeForAnalysis(m.getReturnType());
      for (int i = 0; i < parameterTypes.length; i++) {
         queueTypeForAnalysis(parameterTypes[i]);
      }
      return true;
   }
   /**
    * Skips fields mapped to an empty name or of an excluded type. A static final Integer, Long,
    * Short or Byte value within int range goes to intConstants only. A static final String goes to
    * stringConstants and also to fields. Everything else goes to fields. For example, a long
    * constant of 5000000000 exceeds Integer.MAX_VALUE (2147483647) and is kept as a field, as are
    * Character and Boolean constants.
    */
   private void addField(Field f) {
      if (debug) {
         System.out.println(decodeString("") + f);
      }
      String memberName = getMemberName(f);
      if (memberName == null) {
         return;
      }
      if (isExcludedType(f.getType())) {
         return;
      }
      if (Modifier.isFinal(f.getModifiers()) && Modifier.isStatic(f.getModifiers())) {
         try {
            Object o = f.get(null);
            if (o instanceof Integer || o instanceof Long ||
                o instanceof Short || o instanceof Byte) {
               // Only values that fit in an int become constants; others are treated as fields.
               long longValue = ((Number)o).longValue();
               if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE) {
                  intConstants.addElement(f);
                  queueTypeForAnalysis(f.getType());
                  return;
               }
            }
            else if (o instanceof String) {
               stringConstants.addElement(f);
            }
         }
         catch (Exception ex) {
            // The failure is reported on standard error and the field still falls through to
            // fields.
            System.err.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, ex));
         }
      }
      fields.addElement(f);
      queueTypeForAnalysis(f.getType());
   }
   /**
    * Unwraps at most two array levels, so String[] and String[][] give java.lang.String with
    * different suffixes, while for int[][][] the component's getName() is "[I".
    */
   static String getTypeDisplayName(Class c) {
      if (c.isArray()) {
         Class comp = c.getComponentType();
         if (comp.isArray()) {
            comp = comp.getComponentType();
            return comp.getName().replace('$', '.') + decodeString("");
         }
         return comp.getName().replace('$', '.') + decodeString("");
      }
      return c.getName().replace('$', '.');
   }

   /**
    * Checks isAlreadyWrapped on the type as given, then strips every array level and excludes the
    * element type if nameMappings maps its toString() to an empty name.
    */
   static boolean isExcludedType(Class c) {
      if (isAlreadyWrapped(c)) {
         return true;
      }
      // Check the element type of arrays.
      for (; c.isArray(); c = c.getComponentType()) {
      }

      String memberName = (String)nameMappings.get(c + "");
      if (memberName != null && memberName.length() == 0) {
         return true;
      }

      return false;
   }

   /**
    * Strips array levels, then appends the element type to Main.classesToAnalyze unless it is
    * excluded, primitive, already queued, already analyzed or built in; this is how analysis
    * spreads to every type reachable from the first classes.
    */
   static void queueTypeForAnalysis(Class c) {
      while (c.isArray()) {
         c = c.getComponentType();
      }
      if (isExcludedType(c)) {
         return;
      }
      if (!c.isPrimitive() && !Main.classesToAnalyze.contains(c) &&
          !Main.classesAnalyzed.containsKey(c) &&
          !builtinClasses.contains(c)) {
         if (debug) {
            System.out.println(decodeString("") + Messages.translate(Messages.ADDING_TYPE, c));
         }
         Main.classesToAnalyze.addElement(c);
      }
   }
   /**
    * Never reset in this class, so class-method ids keep growing across every ClassMembers of a
    * run.
    */
   static int classDispidCounter = 1;
   /**
    * Callers reset this to 1 before each pass over a method list, so interface ids depend on call
    * order within the pass.
    */
   static int interfaceDispidCounter = 1;
   /**
    * Caches the id given to the topmost declaration of each class method, shared by every
    * ClassMembers, so overrides in different classes get the same id.
    */
   static Hashtable methodDispids = new Hashtable();

   /**
    * Interface-declared methods take the next interface id and are not cached. For class methods,
    * it walks up the superclasses below Object while each still has a public method with the same
    * name and parameters, caches by the highest one found, and assigns a new class id on first
    * sight. For example, if B extends A and both have run(), B.run resolves to A.run and shares
    * its id.
    */
   static int getDispId(Method m) {
      Method baseMethod = m;
      String name = m.getName().replace('$', '.');
      Class params[] = m.getParameterTypes();
      Class declaringClass = m.getDeclaringClass();

      if (declaringClass.isInterface()) {
         return INTERFACE_DISPID_BASE + (interfaceDispidCounter++);
      }

      // Methods overriding a superclass method share its dispid.
      try {
         Class superClass = declaringClass.getSuperclass();
         while (superClass != null && superClass != (objectClass == null ? (objectClass = loadClassByName(decodeString(""))) : objectClass)) {
            // baseMethod is updated at each level, so it ends at the highest superclass below
            // Object that still has the method.
            baseMethod = superClass.getMethod(name, params);
            superClass = superClass.getSuperclass();
         }
      }
      catch (NoSuchMethodException ex) {
         // Keep the topmost declaration found so far.
      }
      Integer dispId = (Integer)methodDispids.get(baseMethod);

      if (dispId == null) {
         dispId = new Integer(CLASS_DISPID_BASE + (classDispidCounter++));
         methodDispids.put(baseMethod, dispId);
      }
      return dispId.intValue();
   }

   /**
    * Loads the named class, turning a missing class into a NoClassDefFoundError.
    */
   static Class loadClassByName(String s) {
      try {
         return Class.forName(s);
      }
      catch (ClassNotFoundException ex) {
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }

   /**
    * XORs each character with one of five fixed characters, chosen by its index modulo 5; the
    * length is unchanged, and applying the function twice returns the input.
    */
   private static String decodeString(String v) {
     char[] s = v.toCharArray();
     int k = s.length;
     for (int i = 0; i < k; i++) {
       int j = i;
       char ch = s[j];
       int t = i % 5;
       char ch2;
       switch (t) {
         case 0:
           ch2 = '\'';
           break;
         case 1:
           ch2 = 'k';
           break;
         case 2:
           ch2 = 11;
           break;
         case 3:
           ch2 = '>';
           break;
         default:
           ch2 = '_';
           break;
       }
       s[j] = (char)(ch ^ ch2);
     }
     return new String(s);
  }
}
