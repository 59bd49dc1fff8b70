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

  JumpLabel getBreakLabel() {
    return tailLabel;
  }

  JumpLabel getContinueLabel() {
    return headLabel;
  }

  JumpLabel getFinallyLabel() {
    return catchLabel;
  }

  /** The temp that holds the return address of the finally block. */
  int getStackBase() {
    return local;
  }

  String getLabelName() {
    return name;
  }

  /** A loop: break and continue both have a target. */
  void enterLoop() {
    initLabels();
  }

  /** A labelled block or a switch: only break has a target. */
  void enterBlock() {
    tailLabel = new JumpLabel(context);
  }

  /** A with statement or a catch clause: leaving it pops a scope. */
  void enterScope() {
    scoped = true;
  }

  /** A try statement whose finally block uses temp for its return address. */
  void enterTry(int temp) {
    setLocal(temp);
  }

  /** The finally block itself is being compiled: leaving it runs no finally. */
  void leaveTry() {
    clearLocal();
  }

  boolean needsScopePop() {
    return scoped && !inFinally;
  }

  boolean needsFinallyExit() {
    return hasLocal;
  }

  private boolean scoped;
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
