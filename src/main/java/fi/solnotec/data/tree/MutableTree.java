package fi.solnotec.data.tree;

/**
 * A tree whose nodes can be added and removed.
 */
public interface MutableTree<N> extends Tree<N>
{
    /** Adds node under parent (a root for a null parent). */
    boolean add(N parent, N node);

    /** Removes node, and with cascade its children too. */
    boolean remove(N node, boolean cascade);
}
