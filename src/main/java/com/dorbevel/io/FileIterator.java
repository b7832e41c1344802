/*
 * Walks a directory tree depth-first, returning each file and subdirectory, with a directory
 * before its contents and root itself excluded, optionally limited to entries an ObjectFilter
 * accepts. When descending, the listing being traversed and the index into it are pushed on two
 * parallel stacks and restored once the child listing is exhausted. The next entry is always
 * computed in advance, so hasNext only checks currentFile.
 */
package com.dorbevel.io;

import com.dorbevel.util.ObjectFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 *	Der FileIterator durchsucht ein Directory und seine Unterverzeichnisse.
 *	Alle Dateien, die dann implies() liefern, werden
 *	zurückgegeben.
 */
public class FileIterator implements Iterator
{
  protected File root;
  protected File[] currentDir;
  protected int pos;
  protected List recursiveFiles = new ArrayList();
  protected List recursivePos = new ArrayList();

  protected File currentFile;
  protected File lastFile;
  protected ObjectFilter filter;

  /**
   *	Liefert einen Iteratoer über die Datein in root, die von
   *	filter.implies() wahr gemacht werden.
   */
  public FileIterator (File root, ObjectFilter filter)
  {
    this.root = root;
    this.filter = filter;
    // If root cannot be listed, listFiles gives null and the iterator starts empty.
    currentDir = root.listFiles();
    nextEntry();
  }


  protected void nextEntry()
  {
    do
    {
      nextEntryCore();
    }
    // A rejected directory is still descended into, since nextEntryCore has already pushed the
    // parent and switched to its listing.
    while (currentFile != null
      && filter != null
      && !filter.implies (currentFile));
  }


  protected void nextEntryCore()
  {
    if (currentDir == null)
    {
      currentFile = null;
    }
    else
    {
      while (pos >= currentDir.length)
      {
        if (recursiveFiles.isEmpty())
        {
          currentFile = null;
          return;
        }
        pos = ((Integer)recursivePos.remove (recursivePos.size() - 1)).intValue();
        currentDir = (File[])recursiveFiles.remove (recursiveFiles.size() - 1);
      }
      currentFile = currentDir[pos++];
      if (currentFile.isDirectory())
      {
        recursivePos.add (new Integer (pos));
        recursiveFiles.add (currentDir);
        currentDir = currentFile.listFiles();
        // An unlistable subdirectory is treated as empty so the walk continues with its siblings.
        if (currentDir == null)
          currentDir = new File[0];
        pos = 0;
      }
    }
  }

  public boolean hasNext()
  {
    return currentFile != null;
  }


  public Object next()
  {
    if (currentFile == null)
      throw new NoSuchElementException();

    File f = lastFile = currentFile;
    nextEntry();

    return f;
  }


  public void remove()
  {
    if (lastFile == null)
      throw new NoSuchElementException();

    // Deletes the entry last returned by next; the boolean result of delete is not checked.
    lastFile.delete();
  }
}
