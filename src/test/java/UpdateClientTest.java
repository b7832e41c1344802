/*
 * Runs UpdateClient.main end to end against a local HTTP server and checks which files it writes
 * under the client root. The first test starts the UpdateServer stub on a free port and writes a
 * settings file. It then calls the client three times with canned console answers and checks file
 * contents and timestamps after each run. The second test uses a hand-built server whose reply
 * ends partway through a file, and checks that the existing file is kept.
 */
import static org.junit.Assert.*;

import com.dorbevel.client.autoupdate.UpdateClient;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;

public class UpdateClientTest
{
  /**
   * OLD is earlier than NEW, so client files dated OLD count as outdated next to server files
   * dated NEW.
   */
  private static final long OLD = 1500000000000L;
  private static final long NEW = 1600000000000L;

  /**
   * Sets the modification time last, so the date comparison between client and server does not
   * depend on when the test ran.
   */
  private File write (File f, String text, long date) throws IOException
  {
    f.getParentFile().mkdirs();
    Files.writeString (f.toPath(), text);
    f.setLastModified (date);
    return f;
  }

  /**
   * The answer text becomes console input for one client run, and everything the run prints is
   * captured and returned.
   */
  private String run (String answer)
  {
    PrintStream out = System.out;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    System.setIn (new ByteArrayInputStream (answer.getBytes()));
    System.setOut (new PrintStream (bos));
    try
    {
      UpdateClient.main (new String[0]);
    }
    finally
    {
      System.setOut (out);
    }
    return bos.toString();
  }

  private void settings (int port, File client) throws IOException
  {
    // The settings point the url at the given local port and the root at the client folder. They
    // prompt before replacing .properties files and skip .log files.
    Files.writeString (Path.of ("autoupdate.properties"), "url=http://127.0.0.1:" + port + "/\nroot="
      + client + "\npromptTypes=properties\nskipTypes=log\n");
  }

  @Test
  public void writesNewerFilesUnderRootOnly() throws Exception
  {
    File work = Files.createTempDirectory (Path.of ("."), "update").toFile().getCanonicalFile();
    File server = new File (work, "server");
    File client = new File (work, "client");
    File outside = new File (work, "outside");
    write (new File (server, "sub/new.txt"), "new", NEW);
    // Writing new.txt changes the folder's time, so the folder's date is set again afterwards.
    new File (server, "sub").setLastModified (NEW);
    write (new File (server, "skip.log"), "log", NEW);
    write (new File (server, "conf.properties"), "conf", NEW);
    write (new File (server, "link/x.txt"), "x", NEW);
    File conf = write (new File (client, "conf.properties"), "old", OLD);
    outside.mkdir();
    Files.createSymbolicLink (new File (client, "link").toPath(), outside.toPath());

    int port;
    // Binding port 0 makes the system pick a free port, and closing the socket leaves that port
    // for the server.
    try (ServerSocket s = new ServerSocket (0))
    {
      port = s.getLocalPort();
    }
    UpdateServer.main (new String[] {server.getPath(), String.valueOf (port)});
    settings (port, client);

    // Answering n declines the prompt for conf.properties, so it keeps the text old while
    // unprompted newer files are written.
    run ("n\n");
    File added = new File (client, "sub/new.txt");
    assertEquals ("new", Files.readString (added.toPath()));
    assertEquals (NEW, added.lastModified());
    assertFalse (new File (client, "skip.log").exists());
    assertFalse (new File (outside, "x.txt").exists());
    assertEquals ("old", Files.readString (conf.toPath()));

    // Answering y accepts the prompt, so conf.properties gets the server's text and date.
    run ("y\n");
    assertEquals ("conf", Files.readString (conf.toPath()));
    assertEquals (NEW, conf.lastModified());

    // Each file the server offers has now been written or refused by type or location, so an empty
    // answer is expected to produce no writing.
    assertFalse (run ("").contains ("Writing"));
  }

  @Test
  public void keepsTheFileWhenTheAnswerEndsEarly() throws Exception
  {
    File client = Files.createTempDirectory (Path.of ("."), "short").toFile().getCanonicalFile();
    File kept = write (new File (client, "a.txt"), "old", OLD);
    HttpServer server = HttpServer.create (new InetSocketAddress ("127.0.0.1", 0), 0);
    server.createContext ("/", ex ->
    {
      ex.getRequestBody().readAllBytes();
      ex.sendResponseHeaders (200, 0);
      ZipOutputStream os = new ZipOutputStream (ex.getResponseBody());
      os.putNextEntry (new ZipEntry ("root"));
      DataOutputStream dos = new DataOutputStream (os);
      dos.writeUTF ("/a.txt");
      dos.writeBoolean (false);
      dos.writeLong (NEW);
      // The declared length is 10 but only the 3 bytes of new follow before the stream closes, so
      // reading the file content runs out early.
      dos.writeInt (10);
      dos.writeBytes ("new");
      dos.flush();
      os.close();
    });
    server.start();
    settings (server.getAddress().getPort(), client);
    // The failure must show as an IO Error message and leave a.txt with its old content.
    assertTrue (run ("").contains ("IO Error"));
    assertEquals ("old", Files.readString (kept.toPath()));
    server.stop (0);
  }
}
