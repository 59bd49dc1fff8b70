package net.rim.ide;

import java.util.Vector;

import net.rim.ide.core.BaseDebugAPI;
import net.rim.ide.core.DebugAPIHost;
import net.rim.ide.core.DebugExpression;
import net.rim.ide.core.IDEError;
import net.rim.ide.core.VarContentsHelper;

/**
 * Keeps the watch expressions and builds the lines of a watch pane
 */

class WatchContentsHelper extends VarContentsHelper {

  /**
   * Expression strings. The position of an expression is the index given to its line.
   */
  private Vector expressions = new Vector();

  private boolean allowAddDelete = true;

  /**
   * WatchContentsHelper constructor
   */
  WatchContentsHelper(DebugAPIHost ide, BaseDebugAPI api) {
    super(ide, api, false);
  }

  /**
   * Set "allow add/delete" capability for watch pane
   */
  void setAllowAddDelete(boolean allowAddDelete) {
    this.allowAddDelete = allowAddDelete;
  }

  /**
   * Get "allow add/delete" capability for watch pane
   */
  boolean getAllowAddDelete() {
    return allowAddDelete;
  }

  /**
   * Get number of expressions
   */
  int getNumExpressions() {
    return expressions.size();
  }

  /**
   * Remove expression at given index
   */
  void removeExpression(int index) {
    expressions.removeElementAt(index);
  }

  /**
   * Clear all expressions
   */
  void clearAllExpressions() {
    expressions.removeAllElements();
  }

  /**
   * Add expression
   */
  void addExpression(String newExpr) {
    expressions.addElement(newExpr);
  }

  /**
   * Set expression at given index to newExpr
   */
  void setExpression(String newExpr, int index) {
    expressions.setElementAt(newExpr, index);
  }

  /**
   * Get the vector of expressions
   */
  Vector getExpressions() {
    // A copy is returned, so callers cannot change the stored list.
    return (Vector)expressions.clone();
  }

  /**
   * Set the vector of expressions
   */
  void setExpressions(Vector expressions) {
    // A copy is stored, so later changes to the argument do not affect the pane.
    this.expressions = (Vector)expressions.clone();
  }

  /**
   * Make sure our watch expression information is up to date.
   */
  public void updateContents() throws IDEError {
    // Nothing is rebuilt while the target is running.
    if( !_debugAPI.isPaused() ) return;
    startUpdateContents();

    Vector pending = new Vector();
    for(int i=0;i<expressions.size();i++) {
      final String expr = (String)expressions.elementAt(i);
      try {
        // Each expression is evaluated on its own. A failure becomes a line holding the error
        // text, so one bad expression does not stop the rest.
        DebugExpression x = ((IDE) _ide).getExpression(expr,null);
        DebugValue v = x.getValue();
        pending.addElement(new PendingVariableLine(3,true,i,0,0,0,null,0,expr,expr,x.getType(),v));
      }
      catch(IDEError e) {
        pending.addElement(new PendingVariableLine(5,false,i,0,0,0,null,0,expr,expr,null,e.toString()));
      }
    }
    super.addPendingLines(pending);
    // The empty line takes index expressions.size(), one past the last expression.
    if (allowAddDelete) // add an empty line at the end
      super.addLine(5,false,false,expressions.size(),0,0,0,null,0,"","",null,"");

    endUpdateContents();
  }

}
