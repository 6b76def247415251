package com.dorrotor.license;

import com.lantelio.jintegra.Version;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

public class JintegraLicenseTool implements LicenseData
{
    protected static final String textA = "";
    protected static final String textB = "";
    protected static final String textC = "";
    protected static final String textD = "";
    protected static final String textE = "";
    protected static final String textF = "";
    protected static final String textG = "";
    protected static final String textH = "";
    protected static final String textI = "";
    protected static final String textJ = "";
    protected static final String textK = "";
    protected static final String textL = "";
    protected static final String textM = "";
    protected static final String textN = "";
    protected static final String textO = "";
    protected static final String textP = "";
    protected static final String textQ = "";
    protected static final String textR = "";
    protected static final String textS = "";
    protected static final String textT = "";
    protected static final String textU = "";
    protected static final String textV = "";
    protected static final String textW = "";
    protected static final String textX = "";

    protected String tempDir = System.getProperties().getProperty(decode(""));

    protected JintegraLicenseTool()
    {
    }

    // one licence snippet of five lines, read by rewriteLicenseFile
    class ProdSnippetInfo
    {
        String headerLine = "";
        String secondLine = "";
        String thirdLine = "";
        String fourthLine = "";
        String endLine = "";
        boolean written = false;
    }

    protected void run(String[] args)
    {
        execute(args);
    }

    private void execute(String[] args)
    {
        boolean flowFlag = LicenseException.flowFlag;
        int check = args.length;
        if (!flowFlag) {
            if (check == 0) {
                System.err.println(decode(""));
                return;
            }
            check = args[0].equals(decode("")) ? 1 : 0;
        }
        if (!flowFlag) {
            if (check != 0) {
                printVersion ();
                int result = args.length;
                listing: {
                    if (!flowFlag) {
                        if (result == 2) {
                            System.err.println(decode("") + args[1] + decode(""));
                            if (!flowFlag) {
                                if (hasJarEntry (args[1])) {
                                    break listing;
                                }
                                System.err.println(decode("") + args[1] + "");
                                System.err.println(decode(""));
                            }
                            return;
                        }
                        System.err.println(decode(""));
                        result = hasJarEntry (decode("")) ? 1 : 0;
                    }
                    if (!flowFlag) {
                        if (result == 0) {
                            System.err.println(decode(""));
                            System.err.println(decode(""));
                            return;
                        }
                        System.err.println(decode(""));
                        if (flowFlag) {
                            return;
                        }
                        result = hasJarEntry (decode("")) ? 1 : 0;
                    }
                    if (result == 0) {
                        System.err.println(decode(""));
                        System.err.println(decode(""));
                        return;
                    }
                }
                try {
                    JintegraLicenseManager manager = new JintegraLicenseManager ();
                    manager.loadLicense ();
                    SecureVector list = (SecureVector) Container.getValue(decode(""));

                    // print the licenses
                    System.err.println();
                    System.err.println(decode(""));
                    System.err.println(decode(""));
                    int i = 0;
                    int step;
                    if (flowFlag) {
                        step = 0;
                    } else {
                        step = 1;
                    }
                    while (true) {
                        if (step != 0) {
                            if (i >= list.size(this)) {
                                return;
                            }
                            step = 0;
                        } else {
                            printLicense ((JintegraProductSpecificLicenseImpl) list.get(this, i));
                            System.err.println(decode(""));
                            i++;
                            step = 1;
                        }
                    }
                } catch (Exception e) {
                    System.err.println(decode(""));
                    System.err.println(decode(""));
                    System.exit(0);
                    if (!flowFlag) {
                        return;
                    }
                }
            }
            check = args[0].equals(decode("")) ? 1 : 0;
        }
        if (!flowFlag) {
            if (check != 0) {
                System.err.println(decode(""));
                System.err.println(decode(""));
                if (!flowFlag) {
                    return;
                }
            }
            check = args[0].equals(decode("")) ? 1 : 0;
        }
        done: {
            Throwable failure;
            failed: {
                finalRepack: {
                    repackArgs: {
                        repackCommand: {
                            if (!flowFlag) {
                                if (check != 0) {
                                    System.err.println(decode(""));
                                    System.err.println(decode(""));
                                    if (!flowFlag) {
                                        return;
                                    }
                                }
                                check = args[0].equals(decode("")) ? 1 : 0;
                                if (flowFlag) {
                                    break repackCommand;
                                }
                            }
                            if (check != 0) {
                                try {
                                    printVersion ();
                                    System.err.println(decode(""));
                                    if (!flowFlag) {
                                        if (args.length == 2) {
                                            System.err.println(decode("") + args[1] + decode(""));
                                            patchJar (args[1]);
                                            if (!flowFlag) {
                                                deleteTempFile ();
                                                System.err.println(decode(""));
                                                return;
                                            }
                                        }
                                        System.err.println(decode(""));
                                        patchJar (decode(""));
                                        System.err.println(decode(""));
                                    }
                                    patchJar (decode(""));
                                    deleteTempFile ();
                                    System.err.println(decode(""));
                                    return;
                                } catch (Exception e) {
                                    System.err.println(decode("") + e.getMessage());
                                    e.printStackTrace();
                                    if (!flowFlag) {
                                        return;
                                    }
                                }
                            }
                            check = args[0].equals(decode("")) ? 1 : 0;
                            if (flowFlag) {
                                break repackArgs;
                            }
                        }
                        if (check == 0) {
                            break done;
                        }
                        try {
                            printVersion ();
                            System.err.println(decode(""));
                            if (flowFlag) {
                                break finalRepack;
                            }
                            check = args.length;
                        } catch (Exception e) {
                            failure = e;
                            break failed;
                        }
                    }
                    try {
                        if (check == 2) {
                            System.err.println(decode("") + args[1] + decode(""));
                            repackJar (args[1]);
                            if (!flowFlag) {
                                return;
                            }
                        }
                        System.err.println(decode(""));
                        repackJar (decode(""));
                        System.err.println(decode(""));
                    } catch (Exception e) {
                        failure = e;
                        break failed;
                    }
                }
                try {
                    repackJar (decode(""));
                    return;
                } catch (Exception e) {
                    failure = e;
                }
            }
            System.err.println(decode("") + failure.getMessage());
            failure.printStackTrace();
            if (!flowFlag) {
                return;
            }
        }
        System.err.println(decode("") + args [0]);
        System.err.println(decode(""));
    }

    private void printLicense (JintegraProductSpecificLicenseImpl ps)
    {        
        // print the license details
        System.err.println(decode("") + ps.productName);        
        System.err.println(decode("") + ps.serialNumber);         
        System.err.println(decode("") + Version.getVersion ());
        System.err.println(decode("") + ps.vendorName);
        System.err.println(decode("") + ps.licenseKey);        
        System.err.println(decode("") + ps.licenseStruct.licenseType);     
        if (ps.licenseStruct.licenseType.equals(decode(""))) {
            System.err.println(decode("") + ps.copyCount + decode(""));
            if (isExpired (ps.licenseStruct.creationDate, ps.copyCount))
                System.err.println(decode(""));
        }
        Date d = new Date (Long.parseLong(ps.licenseStruct.creationDate));
        System.err.println(decode("") + DateFormat.getDateInstance(DateFormat.LONG).format(d));
    }

    private void printVersion ()
    {
        // print the version text
        System.err.println(decode("") + Version.getVersion () + decode(""));
    }

    private boolean isExpired (String time, int days)
    {
        try {
            Date d = new Date (Long.parseLong(time));
            long mils = (new Date ()).getTime() - d.getTime();
            long secs = (mils / 1000);
            long ds = (secs > (days * 24 * 60 * 60)) ? 1 : 0;
            return ds > 0;
        } catch (NumberFormatException e) {
            return true;
        }
    }
    
    public static void main(String[] args)
    {
        try {
            new JintegraLicenseTool ().run(args);
            args = null;
        } catch (Exception e) {
            System.err.println(decode(""));
            System.err.println(decode("") + e.getMessage());
            e.printStackTrace();
        }
    }

    private void removeLicense (String lic) throws FileNotFoundException, IOException
    {
        boolean flowFlag = LicenseException.flowFlag;
        // find the library directory
        String libraryDir = JintegraHelpers.findLibraryDir (decode(""));
        if (!flowFlag) {
            if (null == libraryDir) {
                System.err.println(decode(""));
                System.err.println(decode(""));
                System.exit (0);
            }
        } else {
            System.exit (0);
        }
        String line = decode("") + lic + "" + decode("");
        File file = new File (libraryDir + JintegraHelpers.fileSeparator + 
                              decode(""));                
        FileInputStream fis = new FileInputStream (file);
        BufferedInputStream bis = new BufferedInputStream (fis);
        BufferedReader br = new BufferedReader (new InputStreamReader (bis));        
        File backup = new File (libraryDir + JintegraHelpers.fileSeparator + 
                                decode(""));
        boolean exists = backup.exists();
        if (!flowFlag) {
            if (exists) {
                backup.delete();
            }
            backup.createNewFile();
        }
        FileOutputStream fos = new FileOutputStream (backup);
        FilterOutputStream bos = new BufferedOutputStream (fos);
        BufferedWriter bw = new BufferedWriter (new OutputStreamWriter(bos));
        // lines from the matching line up to the end marker are left out
        boolean copy = true;
        int found = 0;
        lines: while (true) {
            String read = br.readLine();
            if (null == read) {
                break;
            }
            boolean match = read.equals(line);
            inner: while (true) {
                int step;
                if (!flowFlag) {
                    if (match) {
                        found = 1;
                        copy = false;
                        step = 0;
                    } else {
                        step = 0;
                    }
                } else {
                    step = 1;
                }
                while (true) {
                    if (step != 0) {
                        if (match) {
                            read += ("\n");
                            bw.write(read, 0, read.length());
                        }
                        match = copy;
                    } else {
                        match = copy;
                        if (!flowFlag) {
                            step = 1;
                            continue;
                        }
                    }
                    if (match) {
                        continue lines;
                    }
                    match = read.equals(decode(""));
                    if (flowFlag) {
                        break;
                    }
                    if (!match) {
                        continue lines;
                    }
                    copy = true;
                    if (!flowFlag) {
                        if (flowFlag) {
                            break inner;
                        }
                        continue lines;
                    }
                    step = 0;
                }
            }
            break;
        } // end while
        bw.flush();
        br.close();
        bis.close();
        fis.close();
        fos.close();
        bos.close();
        bw.close();
        br = null;
        bis = null;
        fis = null;
        fos = null;
        bos = null;
        bw = null;
        System.gc ();
        file.delete();
        backup.renameTo(file);
        int status = found;
        reported: {
            if (!flowFlag) {
                if (status != 0) {
                    break reported;
                }
                System.err.println(decode("") + lic + decode(""));
                System.err.println(decode(""));
                status = 0;
            }
            System.exit (status);
            if (!flowFlag) {
                return;
            }
        }
        System.err.println(decode("") + lic + decode(""));
    }

    private void rewriteLicenseFile () throws FileNotFoundException, IOException
    {
        boolean flowFlag = LicenseException.flowFlag;
        // find the library directory
        String sourceDir = JintegraHelpers.findLibraryDir (decode(""));
        if (!flowFlag) {
            if (null == sourceDir) {
                System.err.println(decode(""));
                System.err.println(decode(""));
                System.exit (0);
            }
        } else {
            System.exit (0);
        }
        Vector snip = new Vector ();
        String line = null;
        File file = new File (sourceDir + JintegraHelpers.fileSeparator + decode(""));
        int exists = file.exists() ? 1 : 0;
        if (!flowFlag) {
            if (exists == 0) {
                System.err.println(decode(""));
                System.err.println(decode(""));
                System.err.println(decode(""));
                exists = 0;
                System.exit (exists);
            }
        } else {
            System.exit (exists);
        }
        FileInputStream fis = new FileInputStream (file);
        BufferedInputStream bis = new BufferedInputStream (fis);
        BufferedReader br = new BufferedReader (new InputStreamReader (bis));
        int i = 1;
        int missing = 1;
        ProdSnippetInfo psi = new ProdSnippetInfo ();
        // collect the snippets, each closed by its end marker
        do {
            String read = br.readLine();
            if (null == read) {
                break;
            }
            int check = 3;
            if (!flowFlag) {
                if (check == i) {
                    line = read; // the third line is kept for comparison
                }
                check = startsWithPrefix (decode(""), read) ? 1 : 0;
            }
            prefixes: {
                if (!flowFlag) {
                    if (check != 0) {
                        psi.headerLine = decode("") + read;
                        missing = 0;
                    }
                    check = startsWithPrefix (decode(""), read) ? 1 : 0;
                    if (flowFlag) {
                        break prefixes;
                    }
                }
                if (check != 0) {
                    psi.secondLine = decode("") + read;
                }
                check = startsWithPrefix (decode(""), read) ? 1 : 0;
            }
            if (!flowFlag) {
                if (check != 0) {
                    psi.thirdLine = decode("") + read;
                }
                check = startsWithPrefix (decode(""), read) ? 1 : 0;
            }
            if (!flowFlag) {
                if (check != 0) {
                    psi.fourthLine = decode("") + read;
                }
                check = read.equals(decode("")) ? 1 : 0;
            }
            if (check != 0) {
                psi.endLine = decode("") + read;
                snip.addElement(psi);
                psi = new ProdSnippetInfo ();
            }
            ++i;
        } while (!flowFlag);
        int notFound = missing;
        if (!flowFlag) {
            if (notFound != 0) {
                System.err.println(decode(""));
                System.err.println(decode(""));
                System.err.println(decode(""));
                notFound = 0;
                System.exit (notFound);
            }
        } else {
            System.exit (notFound);
        }
        String targetDir = JintegraHelpers.findLibraryDir (decode(""));
        if (!flowFlag) {
            if (null == targetDir) {
                System.err.println(decode(""));
                System.err.println(decode(""));
                System.exit (0);
            }
        } else {
            System.exit (0);
        }
        File it = new File (targetDir + JintegraHelpers.fileSeparator + decode(""));
        FileInputStream fi = new FileInputStream (it);
        BufferedInputStream bf = new BufferedInputStream (fi);
        
        BufferedReader rr = new BufferedReader (new InputStreamReader (bf));
        
        File backup = new File (targetDir + JintegraHelpers.fileSeparator + decode(""));
        boolean ex = backup.exists();
        if (!flowFlag) {
            if (ex) {
                backup.delete();
            }
            backup.createNewFile();
        }
        
        FileOutputStream fo = new FileOutputStream (backup);
        
        FilterOutputStream bo = new BufferedOutputStream (fo);
        
        BufferedWriter bw = new BufferedWriter (new OutputStreamWriter (bo));
        
        int copy = 1;
        int deleted = 0;
        int lineNo = 1;

        do {
            String tmp = rr.readLine();
            if (null == tmp) {
                break;
            }
            int check = 9;
            lineWrite: {
                copyCheck: {
                    prefixCheck: {
                        if (!flowFlag) {
                            if (check == lineNo) {
                                // the ninth line must match the remembered line
                                check = tmp.equals(line) ? 1 : 0;
                                if (!flowFlag) {
                                    if (check == 0) {
                                        System.err.println(decode(""));
                                        System.err.println(decode(""));
                                        System.err.println(decode(""));
                                        System.err.println(decode(""));
                                        System.err.println(decode(""));
                                        bw.flush ();
                                        fo.close ();
                                        bo.close ();                
                                        bw.close ();
                                        bw = null;
                                        bo = null;
                                        fo = null;
                                        System.gc ();
                                        backup.delete();
                                        System.exit (0);
                                    }
                                    check = startsWithPrefix (decode(""), tmp) ? 1 : 0;
                                }
                            } else {
                                check = startsWithPrefix (decode(""), tmp) ? 1 : 0;
                            }
                            if (flowFlag) {
                                break prefixCheck;
                            }
                        }
                        if (check != 0) {
                            int k = 0;
                            int step;
                            if (flowFlag) {
                                step = 0;
                            } else {
                                step = 1;
                            }
                            while (true) {
                                if (step != 0) {
                                    if (k >= snip.size()) {
                                        break;
                                    }
                                    step = 0;
                                } else {
                                    ProdSnippetInfo snippet = (ProdSnippetInfo) snip.elementAt(k);
                                    // does this snippet belong to the current line ?
                                    int same = snippet.headerLine.equals(tmp) ? 1 : 0;
                                    matched: {
                                        if (!flowFlag) {
                                            if (same == 0) {
                                                break matched;
                                            }
                                            deleted = 1;
                                            same = 0;
                                        }
                                        copy = same;
                                        // write out the lines
                                        snippet.headerLine += ("\n");
                                        snippet.secondLine += ("\n");
                                        snippet.thirdLine += ("\n");
                                        snippet.fourthLine += ("\n");
                                        snippet.endLine += ("\n");
                                        bw.write(snippet.headerLine, 0, snippet.headerLine.length());
                                        bw.write(snippet.secondLine, 0, snippet.secondLine.length());
                                        bw.write(snippet.thirdLine, 0, snippet.thirdLine.length());
                                        bw.write(snippet.fourthLine, 0, snippet.fourthLine.length());
                                        bw.write(snippet.endLine, 0, snippet.endLine.length());
                                        snippet.written = true;
                                    }
                                    k++;
                                    step = 1;
                                }
                            }
                        }
                        check = tmp.equals(decode("")) ? 1 : 0;
                        if (flowFlag) {
                            break copyCheck;
                        }
                    }
                    if (check != 0) {
                        // at the end marker, write the snippets not yet written
                        check = deleted;
                        if (flowFlag) {
                            break copyCheck;
                        }
                        if (check == 0) {
                            int k = 0;
                            int step;
                            if (flowFlag) {
                                step = 0;
                            } else {
                                step = 1;
                            }
                            while (true) {
                                if (step != 0) {
                                    if (k >= snip.size()) {
                                        break;
                                    }
                                    step = 0;
                                } else {
                                    ProdSnippetInfo snippet = (ProdSnippetInfo) snip.elementAt(k);
                                    if (!flowFlag) {
                                        if (! snippet.written) {
                                            // write out the lines
                                            snippet.headerLine += ("\n");
                                            snippet.secondLine += ("\n");
                                            snippet.thirdLine += ("\n");
                                            snippet.fourthLine += ("\n");
                                            snippet.endLine += ("\n");
                                            bw.write(snippet.headerLine, 0, snippet.headerLine.length());
                                            bw.write(snippet.secondLine, 0, snippet.secondLine.length());
                                            bw.write(snippet.thirdLine, 0, snippet.thirdLine.length());
                                            bw.write(snippet.fourthLine, 0, snippet.fourthLine.length());
                                            bw.write(snippet.endLine, 0, snippet.endLine.length());
                                        }
                                    } else {
                                        bw.write(snippet.endLine, 0, snippet.endLine.length());
                                    }
                                    k++;
                                    step = 1;
                                }
                            }
                        }
                    }
                    check = copy;
                    if (flowFlag) {
                        break lineWrite;
                    }
                }
                if (check != 0) {
                    tmp += ("\n");
                    bw.write(tmp, 0, tmp.length());
                }
                check = copy;
            }
            reset: {
                if (!flowFlag) {
                    if (check != 0) {
                        break reset;
                    }
                    check = tmp.equals(decode("")) ? 1 : 0;
                }
                if (!flowFlag) {
                    if (check != 0) {
                        check = 1;
                        copy = check;
                    }
                } else {
                    copy = check;
                }
            }
            lineNo++;
        } while (!flowFlag);
        bw.flush ();
        rr.close ();
        bf.close ();
        fi.close ();
        fo.close ();
        bo.close ();
        bw.close ();
        br.close ();
        bis.close ();
        fis.close ();
        rr = null;
        bf = null;
        fi = null;
        fo = null;
        bo = null;
        bw = null;
        br = null;
        bis = null;
        fis = null;
        System.gc ();     
        it.delete();
        backup.renameTo(it);
    }      

    private boolean startsWithPrefix (String prefix, String text)
    {
        if (prefix.length() < text.length()) {
            String tmp = text.substring(0, prefix.length());
            return tmp.equals(prefix);
        } else
            return false;
    }

    private void extractEntry (String jr) throws Exception
    {        
        try {
            String find = JintegraHelpers.findLibraryFile (jr);
            if (find == null) {
                System.err.println(decode("") + jr + decode(""));
                System.err.println(decode("") + jr + decode(""));
                System.err.println(decode(""));
                System.err.println(decode(""));
                System.exit (0);
            }
            File file = new File (find);                           
            JarFile jarf = new JarFile (file);
            JarEntry ze = jarf.getJarEntry (decode(""));            
            if (ze == null) {
                System.err.println(decode("") + jr);
                System.err.println(decode(""));
                System.err.println(decode(""));
                System.exit (0);
            }
            File tmpf = new File (tempDir + JintegraHelpers.fileSeparator + decode(""));
            FileOutputStream fos = new FileOutputStream (tmpf);
            InputStream input = jarf.getInputStream(ze);
            int len = 0;
            byte[] buffer = new byte[1024];
            while ((len = input.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            jarf.close ();
            jarf = null;
            input.close ();
            input = null;
            fos.flush ();
            fos.close ();
            fos = null;
        } catch (Exception e) {
            throw e;
        }
    }
       
    private void deleteTempFiles ()
    {
        String jintfoo = JintegraHelpers.findLibraryFile (decode(""));
        if (null != jintfoo) {
            File file = new File (jintfoo);
            if (file.exists())
                file.delete();
        }
        String jimpfoo = JintegraHelpers.findLibraryFile (decode(""));
        if (null != jimpfoo) {
            File tmpf = new File (jimpfoo);
            if (tmpf.exists())
                tmpf.delete();
        }
    }

    private void deleteTempFile ()
    {
        String jintfoo = JintegraHelpers.findLibraryFile (decode(""));
        if (null != jintfoo) {
            File file = new File (jintfoo);
            if (file.exists())
                file.delete();
        }
    }


    private void patchJar (String jr) throws Exception {
        try {
            // do the rebuild
            if (hasJarEntry (jr)) {
                System.err.println(decode("") + jr);
                System.err.println(decode(""));
                System.exit (0);
            }
            rebuildJar (jr);
        } catch (ZipException ze)  {
            System.err.print(decode("") + jr + decode(""));
            System.err.println(decode(""));
            throw ze;
        } catch (Exception e) {
            throw e;
        }
    }

    private boolean hasJarEntry (String jr)
    {
        try {
            String find = JintegraHelpers.findLibraryFile (jr);
            if (find == null) {
                System.err.println(decode("") + jr + decode(""));
                System.err.println(decode("") + jr + decode(""));
                System.exit (0);
            }
            File ji = new File (find);
            JarFile jf = new JarFile (ji);
            boolean found = (jf.getJarEntry(decode("")) != null);
            jf.close ();
            return found;
        } catch (Exception e) {
            return false;
        }
    }

    private void rebuildJar (String jr) throws Exception
    {
        boolean flowFlag = LicenseException.flowFlag;
        try {
            System.gc();
            String find = JintegraHelpers.findLibraryFile (jr);
            if (!flowFlag) {
                if (find == null) {
                    System.err.println(decode("") + jr + decode(""));
                    System.err.println(decode("") + jr + decode(""));
                    System.exit (0);
                }
            } else {
                System.exit (0);
            }
            File jintegraFile = new File (find);
            File tempFile = new File (find + decode(""));
            String libraryFile = JintegraHelpers.findLibraryFile (decode(""));
            if (!flowFlag) {
                if (null == libraryFile) {
                    System.err.println(decode(""));
                    System.err.println(decode(""));
                    System.exit (0);
                }
            } else {
                System.exit (0);
            }
            File temp = new File (libraryFile);
            JarFile jarFile = new JarFile(jintegraFile);
            jarFile.getManifest();            
            JarOutputStream jos = new JarOutputStream(new FileOutputStream(tempFile));
            byte[] buffer = new byte[1024];
            FileInputStream fi = new FileInputStream(temp);
            // the first entry of the new jar takes the contents of the library file
            jos.putNextEntry(new JarEntry(decode("")));
            int len;
            while ((len = fi.read(buffer)) != -1) {
                jos.write(buffer, 0, len);
            }
            fi.close ();
            Enumeration enume = jarFile.entries();
            int step;
            if (flowFlag) {
                step = 0;
            } else {
                step = 1;
            }
            entries: while (true) {
                if (step == 0) {
                    ZipEntry ze = (JarEntry) enume.nextElement();
                    // now copy all other entries into the new jar file
                    while (! ze.getName().equals(decode(""))) {
                        InputStream input = jarFile.getInputStream(ze);                      
                        jos.putNextEntry(new JarEntry(ze.getName()));
                        if (!flowFlag) {
                            int reading;
                            if (flowFlag) {
                                reading = 0;
                            } else {
                                reading = 1;
                            }
                            while (true) {
                                if (reading != 0) {
                                    if ((len = input.read(buffer)) == -1) {
                                        step = 1;
                                        continue entries;
                                    }
                                    reading = 0;
                                    continue;
                                }
                                jos.write(buffer, 0, len);
                                reading = 1;
                            }
                        }
                    }
                    step = 1;
                    continue;
                }
                if (! enume.hasMoreElements()) {
                    jos.close();
                    if (!flowFlag) {
                        jos = null;
                        fi = null;
                        temp = null;
                        tempFile = null;
                        jarFile.close();
                        jarFile = null;
                        jintegraFile = null;
                        this.copyFile (jr);
                        return;
                    }
                    step = 1;
                } else {
                    step = 0;
                }
            } // end while
        } catch (Exception e) {
            throw e; 
        }
    }

    private void copyFile (String jr) throws Exception
    {                   
        try {
            System.gc ();
            String jarPath = JintegraHelpers.findLibraryFile (jr);
            String tempPath = JintegraHelpers.findLibraryFile (jr + decode(""));
            FileInputStream fis = new FileInputStream (tempPath);
            FileOutputStream fos = new FileOutputStream (jarPath);
            byte[] buffer = new byte[1024];
            while (true)
            {
                FileOutputStream out;
                int len;
                if ((len = fis.read(buffer)) == -1) {
                    fis.close ();
                    out = fos;
                    if (!LicenseException.flowFlag) {
                        out.close ();
                        fis = null;
                        fos = null;
                        System.gc ();
                        File tmpFile = new File (tempPath);
                        tmpFile.delete();
                        return;
                    }
                } else {
                    out = fos;
                }
                out.write(buffer, 0, len);
            }
        } catch (Exception e) { 
            throw e;
        }
    }
    
    private void repackJar (String jr) throws Exception
    {
        boolean flowFlag = LicenseException.flowFlag;
        try {
            System.gc();
            String find = JintegraHelpers.findLibraryFile (jr);
            if (!flowFlag) {
                if (find == null) {
                    System.err.println(decode("") + jr + decode(""));
                    System.err.println(decode("") + jr + decode(""));
                    System.exit (0);                
                }
            } else {
                System.exit (0);
            }
            File jintegraFile = new File (find);

            JarFile jarFile = new JarFile(jintegraFile);                        
            File tempFile = new File (find + decode(""));
            jarFile.getManifest();            
            JarOutputStream jos = new JarOutputStream(new FileOutputStream(tempFile));
            byte[] buffer = new byte[1024];
            Enumeration enume = jarFile.entries();
            int step;
            if (flowFlag) {
                step = 0;
            } else {
                step = 1;
            }
            entries: while (true) {
                if (step == 0) {
                    ZipEntry ze = (JarEntry) enume.nextElement();
                    // now copy all other entries into the new jar file
                    while (! ze.getName().equals(decode(""))) {
                        InputStream input = jarFile.getInputStream(ze);                      
                        jos.putNextEntry(new JarEntry(ze.getName()));
                        if (!flowFlag) {
                            int len;
                            while ((len = input.read(buffer)) != -1) {
                                jos.write(buffer, 0, len);
                            }
                            step = 1;
                            continue entries;
                        }
                    }
                    step = 1;
                    continue;
                }
                if (! enume.hasMoreElements()) {                    
                    jos.close();
                    if (!flowFlag) {
                        jos = null;
                        tempFile = null;
                        jarFile.close();
                        jarFile = null;
                        jintegraFile = null;
                        this.copyFile (jr);
                        return;
                    }
                    step = 1;
                } else {
                    step = 0;
                }
            } // end while
        } catch (Exception e) {
            throw e; 
        }
    }

    private static String decode (String text)
    {
          char[] S = text.toCharArray();
          char ch = 0;
          for (int i = 0; i < S.length; i++) {
            ch = S[i];
            switch (i % 5) {
                case 0: ch ^= 0x57; break;

                case 2: ch ^= 0x49; break;

                case 3: ch ^= 0x02; break;

                case 1: ch ^= 0x6A; break;

                case 4: ch ^= 0x0E; break;
            }
            S[i] = ch;
          }
          return new String (S);
    }
}
