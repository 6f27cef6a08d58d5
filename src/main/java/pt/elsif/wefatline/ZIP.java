/*
 * Packs a list of files into a zip archive and extracts an archive into a target directory. zip
 * writes one entry per file, named by the part of its path after the last "/". unzip walks the
 * entries in order and skips any name that _isInsideTarget rejects. Before writing a file, unzip
 * creates its parent folders through _dirChecker, which resolves paths against the _location field
 * that unzip sets first. When an exception occurs, the open streams are closed through
 * _closeQuietly, and zip also deletes the partly written archive.
 */
package pt.elsif.wefatline;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZIP
{ private String _zipFile, _location;
  private String [] _files;
  /**
   * Chunk size for the BufferedInputStream and the read buffer in zip; unzip uses its own
   * 1024-byte buffer.
   */
  private static final int BUFFER = 2048;
  
 
  	public void zip(String[] _files, String _zipFile) 
  	{ this._files = _files;
  	  this._zipFile = _zipFile;
      BufferedInputStream origin = null;
      FileOutputStream dest = null;
      ZipOutputStream out = null;
      try
      {
          dest = new FileOutputStream(_zipFile);
          out = new ZipOutputStream(new BufferedOutputStream(dest));
          byte data[] = new byte[BUFFER];
 
          for(int i = 0; i < _files.length; i++)
          {   Log.v("Compress", "Adding: " + _files[i]);
          	  FileInputStream fi = new FileInputStream(_files[i]);
              origin = new BufferedInputStream(fi, BUFFER);
 
              // Folders are dropped from the name, so "/sdcard/a/b.db3" becomes "b.db3"; two
              // inputs with the same base name give the same entry name, and putNextEntry then
              // throws ZipException, which ends in the catch block.
              ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
              out.putNextEntry(entry);
              int count;
 
              // read returns -1 at end of file, and count can be smaller than BUFFER, so only
              // count bytes are written each pass.
              while ((count = origin.read(data, 0, BUFFER)) != -1)
              { out.write(data, 0, count); }
 
              origin.close();
          }
 
          // Closing the ZipOutputStream writes the archive's central directory and also closes
          // dest through the buffered stream.
          out.close();
      }
      catch(Exception e)
      { e.printStackTrace();
        _closeQuietly(origin);
        _closeQuietly(out);
        _closeQuietly(dest);
        // A non-null dest means the output file was already created, so the incomplete archive is
        // removed rather than left behind.
        if (dest != null) { new File(_zipFile).delete(); }
      }
  }
 
  public void unzip(String _zipFile, String _targetLocation)
  { this._zipFile = _zipFile;
    //create target location folder if not exist
    _location = _targetLocation;
    // _location must be assigned before this call, because _dirChecker prepends it to every path.
    _dirChecker("");
 
    ZipInputStream zin = null;
    FileOutputStream fout = null;
    try 
    {
        FileInputStream fin = new FileInputStream(_zipFile);
        zin = new ZipInputStream(fin);
        ZipEntry ze = null;
        while ((ze = zin.getNextEntry()) != null)
        { Log.v("Decompress", "Unzipping " + ze.getName());
 
            // Names such as "../x" or "/etc/x" are logged and skipped, while the remaining entries
            // are still processed.
            if (!_isInsideTarget(ze.getName()))
            { Log.w("Decompress", "Skipping " + ze.getName());
              continue;
            }
 
            if(ze.isDirectory())
            { _dirChecker(ze.getName()); }
            else
            { _dirChecker(ze.getName().substring(0, ze.getName().lastIndexOf("/") + 1));
              // The parent path is cut at the last "/", so "data/db/a.db3" creates "data/db/", and
              // a name without "/" gives "", which is the target itself; the path is plain
              // concatenation, so _targetLocation needs its trailing separator.
              fout = new FileOutputStream(_location + ze.getName());
             
              byte[] buffer = new byte[1024];
              int len;
              // read returns -1 at the end of the current entry, not the whole archive, so each
              // loop copies exactly one file.
              while ((len = zin.read(buffer)) > 0)
              { fout.write(buffer, 0, len); }
             
                  zin.closeEntry();
                  fout.close();
            } 
        }
       
        zin.close();
    } 
    catch(Exception e) 
    { Log.e("Decompress", "unzip", e);  
      _closeQuietly(fout);
      _closeQuietly(zin);
    }
 
  }
 
  /**
   * Returns false for a name that starts with "/" or "\" or has a whole ".." segment in it.
   * Splitting on both separators rejects "a\..\b" as well, while "a..b" passes because only whole
   * segments are compared.
   */
  private static boolean _isInsideTarget(String name)
  { if (name.startsWith("/") || name.startsWith("\\")) { return false; }
    for (String part : name.split("[/\\\\]"))
    { if (part.equals("..")) { return false; } }
    return true;
  }
 
  /**
   * Accepts null, so the catch blocks can pass streams that were never opened, and an IOException
   * on close is ignored.
   */
  private static void _closeQuietly(Closeable c)
  { if (c != null)
    { try { c.close(); }
      catch (IOException ignored) { }
    }
  }
 
  /**
   * The result of mkdirs is not checked, so a folder that cannot be created only shows up later as
   * a failing FileOutputStream.
   */
  private void _dirChecker(String dir) 
  { File f = new File(_location + dir);
  	if(!f.isDirectory()) { f.mkdirs(); }
  }
}
