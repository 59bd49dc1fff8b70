package net.rim.ide;

import javax.swing.ImageIcon;

import net.rim.dwarf.Type;

/**
 * One line of the tree of variables and objects presented by VarContents.
 *
 * @see VarContents
 */
class VarContentsLine {

  String name;

  String description;

  Object value;

  Type typeInfo;

  ImageIcon icon;

  int index;

  int intValue;
  int elseValue;
  int depth;
  int ifOffset;

  /** Next line at the same level. */
  VarContentsLine next;

  int newValue;

  /** The indentation level of the line. */
  int level;

  boolean expanded;
  int count;
  boolean byteFlag;
  boolean caseFlag;

  /**
   * Only the name, indented for its level, is rendered; description and value are left out.
   */
  String render(VarContents vc)
  {
    return vc.markIndent(name, level);
  }
}
