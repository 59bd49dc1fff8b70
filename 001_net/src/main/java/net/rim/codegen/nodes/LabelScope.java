package net.rim.codegen.nodes;

/**
 * Per-label bookkeeping for a statement scope: jump targets, an optional local slot with its catch
 * label, and whether code sits in a finally block.
 */
class LabelScope{

  LabelScope(CompilerEnvironment context, LabelScope parent, String name) {
    this.parent = parent;
    this.name = name;
    this.context = context;
  }

  String getName() {
    return name;
  }

  /**
   * Both labels are replaced, so this must run before any jump to the scope's head or tail is
   * emitted.
   */
  void initLabels() {
    tailLabel = new JumpLabel(context);
    headLabel = new JumpLabel(context);
  }

  void newHeadLabel() {
    headLabel = new JumpLabel(context);
  }

  /**
   * A fresh catch label is made on every call, so earlier jumps to the old catch label keep their
   * old target.
   */
  void setLocal(int local) {
    catchLabel = new JumpLabel(context);
    hasLocal = true;
    this.local = local;
  }

  int getLocal() {
    return local;
  }

  JumpLabel getHeadLabel() {
    return headLabel;
  }

  JumpLabel getTailLabel() {
    return tailLabel;
  }

  JumpLabel getCatchLabel() {
    return catchLabel;
  }

  boolean hasLocal() {
    return hasLocal;
  }

  /**
   * Only the flag is cleared; local and catchLabel keep their last values.
   */
  void clearLocal() {
    hasLocal = false;
  }

  void setParent(LabelScope parent) {
    this.parent = parent;
  }

  LabelScope getParent() {
    return parent;
  }

  void enterFinally() {
    inFinally = true;
  }

  void exitFinally() {
    inFinally = false;
  }

  boolean isInFinally() {
    return inFinally;
  }

  private String name;
  private JumpLabel headLabel;
  private JumpLabel tailLabel;
  private JumpLabel catchLabel;

  private boolean inFinally;
  private boolean hasLocal;
  private LabelScope parent;
  private int local;
  CompilerEnvironment context;
}
