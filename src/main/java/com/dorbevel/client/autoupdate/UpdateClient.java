/*
 * Synchronises a local directory tree with a server. It walks the tree under the configured root
 * and posts each relative path with its modification time over HTTP as one zip entry. It then
 * reads back a zip stream of directories and files to create or overwrite. Both directions use
 * DataStream records ended by an empty name. Settings in autoupdate.properties pick the root, the
 * URL, and which extensions are skipped or need console confirmation, and isInside keeps every
 * write under the root.
 */
package com.dorbevel.client.autoupdate;

import com.dorbevel.io.FileIterator;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class UpdateClient
{
  public static void main (String[] args)
  {
    BufferedReader reader = new BufferedReader (new InputStreamReader (System.in));
    Properties props = new Properties();
    try (FileInputStream in = new FileInputStream ("autoupdate.properties"))
    {
      props.load (in);
    }
    catch (IOException e)
    {
      System.err.println ("Error loading autoupdate.properties: " + e.getMessage());
      // Without the properties nothing is sent, since the URL is read from them.
      return;
    }

    File root = new File (props.getProperty("root", "."));

    // A missing or empty property yields an empty set, so no type is prompted or skipped.
    Set promptTypes = getTypes (props.getProperty("promptTypes", ""));
    Set skipTypes = getTypes (props.getProperty("skipTypes", ""));

    try
    {
      // Schritt 1: XXX sollte an den Server Uebertragen werden, nicht unbed in
      // den Speicher laden.
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // Der Name des Entries lautet in allen Faellen "root", da
      // wir danach nicht was bestimmtes suchen.
      ZipOutputStream os = new ZipOutputStream (bos);
      os.putNextEntry (new ZipEntry ("root"));
      DataOutputStream dos = new DataOutputStream (os);
      int p = root.getPath().length();
      FileIterator it = new FileIterator (root, null);
      while (it.hasNext())
      {
        File f = (File)it.next();
        // The root prefix is cut off, so for root "." a file "./lib/x.jar" is sent as "/lib/x.jar"
        // once separators become '/'.
        String relname = f.getPath().substring(p);
        relname = relname.replace (File.separatorChar, '/');

        dos.writeUTF (relname);
        dos.writeLong (f.lastModified());
      }
      // Ziel = "leerer Name"
      dos.writeUTF ("");
      dos.flush();
      os.closeEntry();
      os.close();

      // Uebertragen
      URL url = new URL (props.getProperty("url"));
      HttpURLConnection con = (HttpURLConnection)url.openConnection();
      byte[] sendbytes = bos.toByteArray();
      con.setRequestMethod ("POST");
      con.setRequestProperty("Content-Length", String.valueOf(sendbytes.length));
      con.setRequestProperty("Content-Type", "application/zip");
      con.setDoOutput(true);
      con.setDoInput (true);
      System.out.println ("Sending fileinfo to server");
      OutputStream outs = con.getOutputStream();
      outs.write (sendbytes);
      outs.close();

      int filesWritten = 0;
      int filesKept = 0;

      // Entpacken
      ZipInputStream zis = new ZipInputStream (con.getInputStream());
      // Only the first zip entry of the response is read; all records are expected inside it.
      zis.getNextEntry();
      DataInputStream ds = new DataInputStream (zis);
      while (true)
      {
        // Each response record is a name, a directory flag and a date; file records then carry an
        // int length and that many bytes.
        String name = ds.readUTF();
        if (name.equals (""))
          break;
        boolean dir = ds.readBoolean();

        // The name is appended without a separator, so "/lib/a.jar" under root "." becomes
        // "./lib/a.jar".
        File f = new File (root.getPath() + name);
        long date = ds.readLong();

        if (dir)
        {
          if (isInside (root, f))
          {
            f.mkdir();
            f.setLastModified (date);
          }
        }
        else
        {
          int fLen = ds.readInt();
          byte[] bytes = new byte[fLen];
          int readed = 0;

          while (readed < bytes.length)
          {
            // read may return fewer bytes than asked, so this loops until the full length has
            // arrived.
            int rd = ds.read (bytes, readed, bytes.length - readed);
            if (rd == -1)
              throw new IOException ("Unexpected end of data");
            readed += rd;
          }

          // The bytes are consumed before this check so the stream stays aligned on the next
          // record even when the file is rejected.
          if (!isInside (root, f))
            continue;

          // With no dot, lastIndexOf gives -1 and the whole name is used, so "/README" has type
          // "/README".
          String filetype = name.substring (name.lastIndexOf ('.') + 1);

          if (!skipTypes.contains (filetype))
          {
            if (promptTypes.contains (filetype))
            {
              if (f.exists())
              {
                System.out.print ("Overwrite " + name + " [y/n] (n): ");
                String input = reader.readLine();
                // End of console input or any answer other than y/yes keeps the existing file.
                if (input == null || (!input.equalsIgnoreCase ("y") && !input.equalsIgnoreCase ("yes")))
                  continue;
              }
            }
            System.out.println ("Writing " + f + "...");
            try (FileOutputStream fos = new FileOutputStream (f))
            {
              fos.write (bytes);
            }
            f.setLastModified (date);
          }
        }
      }
      zis.close();
    }
    catch (IOException e)
    {
      System.out.println ("IO Error: " + e.getMessage());
    }
  }

  /**
   * Compares canonical paths, which resolve ".." segments before the prefix test.
   */
  private static boolean isInside (File base, File f) throws IOException
  {
    String basePath = base.getCanonicalPath();
    String path = f.getCanonicalPath();
    // The trailing separator stops "/app2" from counting as inside "/app".
    String prefix = basePath.endsWith (File.separator) ? basePath : basePath + File.separator;
    return path.equals (basePath) || path.startsWith (prefix);
  }

  /**
   * Splits on spaces, commas, colons, dots, semicolons and line breaks, so "jar, txt;xml" gives
   * {jar, txt, xml}, and duplicates collapse.
   */
  public static Set getTypes (String line)
  {
    Set returnset = new HashSet();
    StringTokenizer stk = new StringTokenizer (line, " ,:.;\r\n");
    while (stk.hasMoreElements())
    {
      returnset.add (stk.nextElement());
    }
    return returnset;
  }
}
