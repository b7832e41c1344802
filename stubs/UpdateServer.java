/*
 *	Stand-in fuer den Update-Server, der nicht in diesem Projekt liegt.
 *	Aufruf: UpdateServer <Verzeichnis> <Port>, lauscht auf 127.0.0.1.
 *	Liest die Dateiliste des UpdateClient und schickt alle Verzeichnisse
 *	und Dateien, die dort fehlen oder aelter sind.
 */
import com.dorbevel.io.FileIterator;

import com.sun.net.httpserver.HttpServer;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class UpdateServer
{
  public static void main (String[] args) throws IOException
  {
    File root = new File (args[0]);
    HttpServer server = HttpServer.create (new InetSocketAddress ("127.0.0.1", Integer.parseInt (args[1])), 0);
    server.createContext ("/", ex ->
    {
      // Liste des Clients: Name -> Datum
      Map<String, Long> dates = new HashMap<>();
      ZipInputStream zis = new ZipInputStream (ex.getRequestBody());
      zis.getNextEntry();
      DataInputStream ds = new DataInputStream (zis);
      for (String name = ds.readUTF(); !name.equals (""); name = ds.readUTF())
        dates.put (name, ds.readLong());

      ex.sendResponseHeaders (200, 0);
      ZipOutputStream os = new ZipOutputStream (ex.getResponseBody());
      os.putNextEntry (new ZipEntry ("root"));
      DataOutputStream dos = new DataOutputStream (os);
      int p = root.getPath().length();
      FileIterator it = new FileIterator (root, null);
      while (it.hasNext())
      {
        File f = (File)it.next();
        String relname = f.getPath().substring (p).replace (File.separatorChar, '/');
        Long date = dates.get (relname);
        if (date != null && date >= f.lastModified())
          continue;
        dos.writeUTF (relname);
        dos.writeBoolean (f.isDirectory());
        dos.writeLong (f.lastModified());
        if (!f.isDirectory())
        {
          byte[] bytes = Files.readAllBytes (f.toPath());
          dos.writeInt (bytes.length);
          dos.write (bytes);
        }
      }
      dos.writeUTF ("");
      dos.flush();
      os.close();
    });
    server.start();
  }
}
