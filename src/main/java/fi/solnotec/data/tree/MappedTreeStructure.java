/*
 * Stores nodes that may each have several parents, with a null parent marking a root. add records
 * parent links, and getChildren and getRoots find children by scanning every node's parent list.
 * remove either deletes a whole subtree or detaches the node and turns orphaned children into
 * roots. toString walks the same child lookup down from the roots to print an indented outline.
 */
package fi.solnotec.data.tree;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Tree implementation that maps each node to the list of its parents.
 * Root nodes have a null parent.
 *
 * @param <N> The type of tree element stored in this tree
 */
public class MappedTreeStructure<N extends Serializable> implements MutableTree<N>
{
    private static final long serialVersionUID = 1L;
    /**
     * Keeps nodes in insertion order, which sets the order in which children are returned and
     * printed.
     */
    private final LinkedHashSet<N> mNodes = new LinkedHashSet<>();
    /**
     * Every node in mNodes has an entry here because add puts one each time, and getChildren
     * relies on that.
     */
    private final Map<N, List<N>> mNodeParents = new HashMap<>();

    public MappedTreeStructure()
    {
    }

    @Override
    public List<N> getRoots()
    {
        return getChildren(null);
    }

    @Override
    public List<N> getParents(N node)
    {
        // Returns the stored list itself, not a copy, or null for a node that was never added.
        return mNodeParents.get(node);
    }

    @Override
    public List<N> getChildren(N node)
    {
        List<N> children = new LinkedList<>();
        for (N item : mNodes)
        {
            for (N parent : mNodeParents.get(item))
            {
                if ((node == null) && (parent == null))
                    children.add(item);
                else if ((node != null) && (parent != null) && parent.equals(node))
                    children.add(item);
            }
        }
        return children;
    }

    @Override
    public boolean add(N parent, N node)
    {
        if (node == null)
            return false;
        // Adding a known node returns false yet still links the new parent: add(null, a), add(a,
        // b), add(null, b) leaves b both a root and a child of a.
        boolean result = mNodes.add(node);
        List<N> parents = mNodeParents.get(node);
        if (parents == null)
            parents = new LinkedList<N>();
        if (!parents.contains(parent))
            parents.add(parent);
        mNodeParents.put(node, parents);
        return result;
    }

    @Override
    public boolean remove(N node, boolean cascade)
    {
        if ((node == null) || !mNodes.contains(node))
            return false;
        if (cascade)
        {
            // Cascade removes every descendant, including ones that also have other parents.
            List<N> children = getChildren(node);
            for (N child : children)
                remove(child, true);
        }
        else
        {
            List<N> children = getChildren(node);
            for (N child : children)
            {
                List<N> parents = mNodeParents.get(child);
                // Without cascade, a child only loses this parent and keeps any others. A child
                // that had only this parent becomes a root, so it stays in the tree.
                parents.remove(node);
                if (parents.isEmpty())
                    parents.add(null);
                mNodeParents.put(child, parents);
            }
        }
        mNodeParents.remove(node);
        mNodes.remove(node);
        return true;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        dumpNodeStructure(sb, null, "- ");
        return sb.toString();
    }

    private void dumpNodeStructure(StringBuilder sb, N node, String prefix)
    {
        if (node != null)
        {
            sb.append(prefix);
            sb.append(node.toString());
            sb.append('\n');
            prefix = "    " + prefix;
        }
        // Each level adds four spaces, so a root a with child b prints "- a" and then "    - b".
        for (N child : getChildren(node))
            dumpNodeStructure(sb, child, prefix);
    }
}
