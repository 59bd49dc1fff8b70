package net.rim.ide;

/**
 * A tree node that can tell whether a node of another tree stands for the same thing, so a
 * selection can be carried from one tree window to another.
 */
interface SimilarTreeNode {
  /**
   * other may be a node of any tree, so it can be of any type.
   */
  boolean isSimilarTo(Object other);
}
