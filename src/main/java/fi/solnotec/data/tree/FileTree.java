/*
 * Presents the file system as a read-only Tree of File nodes, read from disk on every call, with
 * the file system roots at the top and one parent per node.
 */
package fi.solnotec.data.tree;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class FileTree implements Tree<File>
{
    private static final long serialVersionUID = 1L;

    public FileTree()
    {
    }

    @Override
    public List<File> getRoots()
    {
        return getChildren(null);
    }

    @Override
    public List<File> getParents(File node)
    {
        if (node == null)
            return null;
        File parent = node.getParentFile();
        if (parent == null)
            return null;
        return Arrays.asList(parent);
    }

    @Override
    public List<File> getChildren(File node)
    {
        if (node == null)
            return Arrays.asList(File.listRoots());
        File[] children = node.listFiles();
        // listFiles returns null for a non-directory or on an I/O error, so leaves give null
        // rather than an empty list.
        if (children == null)
            return null;
        return Arrays.asList(children);
    }
}
