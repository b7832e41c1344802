/*
 * Tests FileIterator on real and faked folder trees under a temporary folder. The tests check that
 * it visits each entry below the root but not the root itself, and that each folder comes before
 * its contents. They also check that a filter limits what is returned but not where the walk goes,
 * that a folder which cannot be listed is skipped, and that remove deletes the entry returned
 * last.
 */
package com.dorbevel.io;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileIteratorTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Builds two folders and three files: a, a/b, a/b/x.txt, a/y.jar and z.txt.
   */
  private File tree() throws Exception
  {
    File root = tmp.getRoot();
    new File (root, "a/b").mkdirs();
    new File (root, "a/b/x.txt").createNewFile();
    new File (root, "a/y.jar").createNewFile();
    new File (root, "z.txt").createNewFile();
    return root;
  }

  /**
   * Paths are made relative to the temporary root, and their separators are turned into slashes so
   * the expected names hold on every platform.
   */
  private List<String> walk (FileIterator it)
  {
    List<String> names = new ArrayList<>();
    int p = tmp.getRoot().getPath().length();
    while (it.hasNext())
      names.add (((File)it.next()).getPath().substring (p).replace (File.separatorChar, '/'));
    return names;
  }

  @Test
  public void walksEveryFileAndFolderFolderFirst() throws Exception
  {
    List<String> names = walk (new FileIterator (tree(), null));
    // Five entries and none for the root itself, so the starting folder is not returned.
    assertEquals (5, names.size());
    assertTrue (names.containsAll (List.of ("/a", "/a/b", "/a/b/x.txt", "/a/y.jar", "/z.txt")));
    assertTrue (names.indexOf ("/a") < names.indexOf ("/a/b"));
    assertTrue (names.indexOf ("/a/b") < names.indexOf ("/a/b/x.txt"));
  }

  @Test
  public void returnsOnlyWhatTheFilterImplies() throws Exception
  {
    // The filter refuses folders a and a/b, yet x.txt inside them is still found, so refused
    // folders are still walked.
    List<String> names = walk (new FileIterator (tree(), o -> ((File)o).getName().endsWith (".txt")));
    assertEquals (2, names.size());
    assertTrue (names.containsAll (List.of ("/a/b/x.txt", "/z.txt")));
  }

  @Test
  public void goesOnAfterAFolderThatCannotBeListed() throws Exception
  {
    // Claims to be a folder but gives null from listFiles, just as an unreadable folder does.
    File locked = new File (tmp.getRoot(), "locked")
    {
      public boolean isDirectory()
      {
        return true;
      }

      public File[] listFiles()
      {
        return null;
      }
    };
    File after = tmp.newFile ("after.txt");
    // Lists the locked folder first, so the walk must go on to after.txt once locked gives no
    // children.
    File root = new File (tmp.getRoot().getPath())
    {
      public File[] listFiles()
      {
        return new File[] {locked, after};
      }
    };
    // The locked folder itself is still returned, and the listing order is kept.
    assertEquals (List.of ("/locked", "/after.txt"), walk (new FileIterator (root, null)));
  }

  @Test
  public void removeDeletesTheEntryLastReturned() throws Exception
  {
    // With two files in the root, the first next returns one of them, and remove must delete
    // exactly that one.
    tmp.newFile ("one.txt");
    tmp.newFile ("two.txt");
    FileIterator it = new FileIterator (tmp.getRoot(), null);
    File first = (File)it.next();
    it.remove();
    assertFalse (first.exists());
    assertTrue (((File)it.next()).exists());
    assertFalse (it.hasNext());
  }
}
