import static org.junit.Assert.*;

import com.dorbevel.client.autoupdate.UpdateClient;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

public class UpdateClientTest
{
  private static final long OLD = 1500000000000L;
  private static final long NEW = 1600000000000L;

  private File write (File f, String text, long date) throws IOException
  {
    f.getParentFile().mkdirs();
    Files.writeString (f.toPath(), text);
    f.setLastModified (date);
    return f;
  }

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

  @Test
  public void writesNewerFilesUnderRootOnly() throws Exception
  {
    File work = Files.createTempDirectory (Path.of ("."), "update").toFile().getCanonicalFile();
    File server = new File (work, "server");
    File client = new File (work, "client");
    File outside = new File (work, "outside");
    write (new File (server, "sub/new.txt"), "new", NEW);
    new File (server, "sub").setLastModified (NEW);
    write (new File (server, "skip.log"), "log", NEW);
    write (new File (server, "conf.properties"), "conf", NEW);
    write (new File (server, "link/x.txt"), "x", NEW);
    File conf = write (new File (client, "conf.properties"), "old", OLD);
    outside.mkdir();
    Files.createSymbolicLink (new File (client, "link").toPath(), outside.toPath());

    int port;
    try (ServerSocket s = new ServerSocket (0))
    {
      port = s.getLocalPort();
    }
    UpdateServer.main (new String[] {server.getPath(), String.valueOf (port)});
    Files.writeString (Path.of ("autoupdate.properties"), "url=http://127.0.0.1:" + port + "/\nroot="
      + client + "\npromptTypes=properties\nskipTypes=log\n");

    run ("n\n");
    File added = new File (client, "sub/new.txt");
    assertEquals ("new", Files.readString (added.toPath()));
    assertEquals (NEW, added.lastModified());
    assertFalse (new File (client, "skip.log").exists());
    assertFalse (new File (outside, "x.txt").exists());
    assertEquals ("old", Files.readString (conf.toPath()));

    run ("y\n");
    assertEquals ("conf", Files.readString (conf.toPath()));
    assertEquals (NEW, conf.lastModified());

    assertFalse (run ("").contains ("Writing"));
  }
}
