/*
 * Keeps an ordered list of child expression nodes and emits each into the given FunctionNode in
 * insertion order.
 */
package net.rim.codegen.nodes;

import java.util.Vector;

class CompositeNode extends ExprNode {
	protected Vector children = new Vector();

	void addChild(ExprNode n) {
		children.addElement(n);
	}

	ExprNode getChild(int i) {
		return (ExprNode) children.elementAt(i);
	}

	int getChildCount() {
		return children.size();
	}

	void emit(FunctionNode f) throws ParserException {
		int numChildren = (getChildCount());

		// A ParserException thrown by one child stops emission of the children after it.
		for (int i = 0; i < numChildren; i++) {
			ExprNode n = (getChild(i));
			n.emit(f);
		}
	}
}
