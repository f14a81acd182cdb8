package fi.solnotec.data.tree;

import java.io.Serializable;
import java.util.List;

/**
 * A read-only tree (or forest) of nodes.
 */
public interface Tree<N> extends Serializable
{
    /** The nodes that have no parent. */
    List<N> getRoots();

    /** The parents of a node, or null where it has none. */
    List<N> getParents(N node);

    /** The children of a node; the roots for null. */
    List<N> getChildren(N node);
}
