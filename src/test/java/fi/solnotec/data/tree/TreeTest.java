/*
 * Checks two tree structures against fixed expectations. The first is MappedTreeStructure of
 * strings, where one node can hang under several parents and removal may or may not cascade to its
 * children. The second is FileTree, which answers children, parents and roots from the real file
 * system. The mapped tree tests build small graphs with add, then read them back through getRoots,
 * getParents and the indented toString, and check again after removals.
 */
package fi.solnotec.data.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * L20: the mapped tree (a node may have several parents) and the file system tree.
 */
@RunWith(RobolectricTestRunner.class)
public class TreeTest {

    /**
     * TemporaryFolder makes a fresh directory before each test and deletes it afterwards, so the
     * file tree test sees only the files it creates.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mappedTreeKeepsSeveralParentsAndRemovesWithOrWithoutCascade() {
        MappedTreeStructure<String> tree = new MappedTreeStructure<>();
        // A null parent makes the node a root; add returns true for a node it did not know, and
        // false when re-adding a known node, even though the new link is kept.
        assertTrue(tree.add(null, "a"));
        assertTrue(tree.add(null, "b"));
        assertTrue(tree.add("a", "c"));
        assertFalse("c is known, but gets b as a second parent", tree.add("b", "c"));
        assertTrue(tree.add("c", "d"));
        // A null child is refused.
        assertFalse(tree.add("a", null));

        assertEquals(Arrays.asList("a", "b"), tree.getRoots());
        assertEquals(Arrays.asList("a", "b"), tree.getParents("c"));
        // Each level is indented four spaces, and a shared node with its whole subtree is printed
        // once under every parent.
        assertEquals("- a\n    - c\n        - d\n- b\n    - c\n        - d\n", tree.toString());

        // Without cascade, removing a drops only a and its links, so c keeps b as its parent.
        assertTrue(tree.remove("a", false));
        assertEquals(Collections.singletonList("b"), tree.getParents("c"));
        assertEquals(Collections.singletonList("b"), tree.getRoots());

        // With cascade, removing b also takes c and d, since b was their last parent; d is then
        // unknown, so getParents gives null and a second removal fails.
        assertTrue(tree.remove("b", true));
        assertTrue(tree.getRoots().isEmpty());
        assertNull(tree.getParents("d"));
        assertFalse(tree.remove("d", true));
    }

    @Test
    public void childOfTheOnlyParentRemovedWithoutCascadeBecomesARoot() {
        MappedTreeStructure<String> tree = new MappedTreeStructure<>();
        tree.add(null, "a");
        tree.add("a", "b");
        // b loses its only parent and becomes a root instead of being dropped.
        assertTrue(tree.remove("a", false));
        assertEquals(Collections.singletonList("b"), tree.getRoots());
        assertEquals("- b\n", tree.toString());
    }

    @Test
    public void fileTreeFollowsTheFileSystem() throws Exception {
        File dir = folder.newFolder("dir");
        File file = new File(dir, "f.txt");
        assertTrue(file.createNewFile());
        FileTree tree = new FileTree();

        assertEquals(Collections.singletonList(file), tree.getChildren(dir));
        assertEquals(Collections.singletonList(dir), tree.getParents(file));
        assertNull("a plain file has no children", tree.getChildren(file));
        List<File> roots = tree.getRoots();
        // The roots are exactly File.listRoots() in the same order, and a root's getParents gives
        // null rather than an empty list.
        assertEquals(Arrays.asList(File.listRoots()), roots);
        assertNull(tree.getParents(roots.get(0)));
    }
}
