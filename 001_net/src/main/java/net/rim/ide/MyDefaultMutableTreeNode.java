/*
 * Each construction adds one to a shared count and each finalization subtracts one. The count is
 * keyed by runtime class name, so a subclass's nodes are counted separately from this class's.
 */
package net.rim.ide;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node whose live instances are counted by class.
 */
class MyDefaultMutableTreeNode extends DefaultMutableTreeNode {
    private static ObjectCounterByClass counter = new ObjectCounterByClass();
    MyDefaultMutableTreeNode(Object item) {
        super(item);
        counter.adjustCount(this, 1);
    }
    
    MyDefaultMutableTreeNode() {
        counter.adjustCount(this, 1);
    }
    public void finalize() throws Throwable {
        counter.adjustCount(this, -1);
        super.finalize();
    }
}
