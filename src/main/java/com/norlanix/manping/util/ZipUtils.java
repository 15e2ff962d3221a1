/*
 * Unpacks zip archives with Apache Ant's zip classes. extract copies every file entry into one
 * flat folder, either the cache path or a given directory, under its base name. It calls the
 * callback after each file and once at the end, and returns false on any exception. extractFirst
 * copies only the first file entry under its relative path, first checking through isInside that
 * the target stays within the directory, and returns the written file or null.
 */
package com.norlanix.manping.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class ZipUtils
{
    /**
     * Passes a null dir, which sends every file to FileHelper's cache path.
     */
    public static boolean extract (File file, FolderScaner.Callback callback)
    {
        return extract(file, null, callback);
    }
    
    /**
     * Entries are written in archive order, each replacing any file of the same name; files
     * written before a failure stay on disk, and callback must be non-null since it is called for
     * every file and at the end.
     */
    public static boolean extract (File file, File dir, FolderScaner.Callback callback)
    {
        ZipFile zf = null;
        
        try
        {
            zf = new ZipFile(file);
            for (Enumeration<?> entries = zf.getEntries(); entries.hasMoreElements();)
            {
                ZipEntry entry = ((ZipEntry)entries.nextElement());
                InputStream in = zf.getInputStream(entry);
                if (entry.isDirectory()) {
                    continue ; }
                
                // output file
                String name = entry.getName();
                // Folder parts are dropped, so "lists/a.json" becomes "a.json" and the later of
                // two entries with the same base name wins; a name whose only slash is at index 0
                // is kept whole.
                if (name != null && name.lastIndexOf("/") > 0)
                    name = name.substring(name.lastIndexOf("/") + 1); // get file name
                File f = null;
                if (dir == null) {
                    f = new File(FileHelper.getCachePath(name)); } // zip will be extracted in the cache directory
                else {
                    f = new File(dir, name); } // zip will be extracted in specified directory
                if (f != null) {
                    if (!f.getParentFile().exists())
                        f.getParentFile().mkdirs();
                }
                // Any existing file of that name is replaced by a new empty one.
                if (f.exists())
                    f.delete();
                f.createNewFile();
                
                // read / write operator
                byte[] data = new byte[10240];
                int count;
                FileOutputStream fos = new FileOutputStream(f);
                try {
                    while (true)
                    {
                        // Copies in 10 KB chunks until read returns -1 at the end of the entry.
                        count = in.read(data, 0, data.length);
                        if (count != -1)
                            fos.write(data, 0, count);
                        else {
                            fos.flush();
                            break ;
                        }
                    }
                } finally {
                    fos.close();
                }
                
                // The callback receives each file only after its output stream is closed, so it
                // sees the complete content.
                in.close();
                
                // invoke callback
                callback.onFile(f);
            }
            
            // invoke completion
            callback.onComplete();
        }
        catch (Exception ex)
        {
            // Any exception, including one thrown by the callback, ends extraction and skips
            // onComplete.
            return false;
        }
        finally
        {
            if (zf != null)
            {
                try { zf.close(); } catch (IOException e) {}
            }
        }
        
        return true;
    }
    
    /**
     * Writes only the first non-directory entry, keeping its relative path under dir. Returns that
     * file, or null when nothing was written.
     */
    public static File extractFirst (File file, File dir)
    {
        ZipFile zf = null;
        File output = null;
        FileOutputStream fos = null;
        
        try
        {
            zf = new ZipFile(file);
            for (Enumeration<?> entries = zf.getEntries(); entries.hasMoreElements();)
            {
                ZipEntry entry = ((ZipEntry)entries.nextElement());
                InputStream in = zf.getInputStream(entry);
                if (entry.isDirectory()) {
                    continue ; }
                
                // output file
                File target = new File(dir, entry.getName());
                // The check runs before anything is created, so an entry that resolves outside dir
                // makes the whole call return null.
                if (!isInside(dir, target))
                    throw new IOException("entry outside target directory: " + entry.getName());
                // output is set before copying; a failure during the copy resets it to null.
                output = target;
                // The entry's own folders under dir are created too.
                if (!output.getParentFile().exists())
                    output.getParentFile().mkdirs();
                if (output.exists())
                    output.delete();
                output.createNewFile();
                
                // read / write operator
                byte[] data = new byte[10240];
                int count;
                fos = new FileOutputStream(output);
                while (true)
                {
                    count = in.read(data, 0, data.length);
                    if (count != -1)
                        fos.write(data, 0, count);
                    else {
                        fos.flush();
                        break ;
                    }
                }
                
                in.close();
                // Stops after the first file entry; later entries are never read.
                break ;
            }
        }
        catch (Exception ex)
        {
            output = null;
        }
        finally
        {
            if (zf != null) {
                try { zf.close(); } catch (IOException ex) { }}
            if (fos != null) {
                try { fos.close(); } catch (IOException ex) { }}
        }
        
        return output;
    }
    
    private static boolean isInside (File dir, File f) throws IOException
    {
        // Canonical paths resolve ".." segments and symbolic links; the added separator stops a
        // sibling such as "/data/outx" from passing for base "/data/out".
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        return f.getCanonicalPath().startsWith(base);
    }
}
