/*
 * Base class for the contents of an IDE window: it owns the panel, frame and IDE references and
 * defines the hooks that each kind of contents overrides, most of which do nothing here.
 * Refreshing is deferred. requestRefresh sets paintPending and repaints, and UpdatingPanel.paint
 * runs the pending refresh just before painting, so several requests before a paint collapse into
 * one refresh. handleKeyEvent matches keys against accelerators collected from the popup menu,
 * then handles Escape, Ctrl+Up/Down stack moves and a few Ctrl+Shift(+Alt) keys. Each instance is
 * also a drop target and drag source for plain text, with the IDE recording which contents started
 * a drag so the source can rewrite the text for its destination.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

abstract class WindowContents implements DropTargetListener,
   DragSourceListener, DragGestureListener {
   /**
    * The constructor sets ide and _ide to the same IDE, and createPanel sets panel and _panel to
    * the same panel.
    */
   protected IDE ide, _ide;
   protected UpdatingPanel panel, _panel;
   protected Container frame;
   protected MouseListener mouseListener;
   protected boolean paintDisabled;
   protected String currentId;
   /**
    * Set by requestRefresh when refresh is deferred, and cleared once refreshIfPending has run
    * refresh.
    */
   private boolean paintPending;

   void onReset() {
   }

   static class UpdatingPanel extends JPanel {
      private final WindowContents owner;

      UpdatingPanel(WindowContents owner) {
         this.owner = owner;
      }

      public void paint(Graphics g) {
         // The pending refresh runs in the paint call before children are painted, so they paint
         // the refreshed state.
         owner.refreshIfPending();
         super.paint(g);
      }
   }
   final void setPaintDisabled(boolean noPaint) {
      paintDisabled = noPaint;
   }

   void onActivate() {
   }

   void setFont(Font f) {
      // A null font is ignored, as is any font set before a panel exists.
      if (f == null)
         return;
      if (panel != null) {
         panel.setFont(f);
      }
   }

   boolean canCopy() {
      return canRename();
   }

   void clearAcceleratorCache() {
      // Both caches are dropped, so the next accelerator lookup rebuilds from whatever
      // getPopupMenu then returns.
      acceleratorsSecondary = null;
      acceleratorsPrimary = null;
   }

   /**
    * Two caches because the popup menu may differ between debug mode and normal mode;
    * ide.isDebugMode picks which one is read and filled.
    */
   private Hashtable acceleratorsPrimary;
   private Hashtable acceleratorsSecondary;

   /**
    * Collects the accelerators of the popup's JMenuItems into a table keyed by KeyStroke, mapping
    * each to itself. Nothing is cached when there is no popup or building it fails, so the next
    * call tries again.
    */
   private Hashtable getAccelerators() {
      Hashtable popupAccelerators;
      if (ide.isDebugMode()) {
         popupAccelerators = acceleratorsSecondary;
      } else {
         popupAccelerators = acceleratorsPrimary;
      }
      if (popupAccelerators != null) {
         return popupAccelerators;
      }
      try {
         JPopupMenu popup = getPopupMenu();
         if (popup == null) {
            return null;
         }
         Component[] components = popup.getComponents();
         popupAccelerators = new Hashtable();
         for (int i = components.length - 1; i >= 0; i--) {
            Component c = components[i];
            // Separators and other components that are not menu items carry no accelerator and are
            // skipped.
            if (!(c instanceof JMenuItem)) {
               continue;
            }
            JMenuItem item = (JMenuItem) c;
            KeyStroke accel = item.getAccelerator();
            if (accel != null) {
               popupAccelerators.put(accel, accel);
            }
         }
      } catch (IDEError idee) {
         ide.reportError(idee);
         return null;
      }
      if (ide.isDebugMode()) {
         acceleratorsSecondary = popupAccelerators;
      } else {
         acceleratorsPrimary = popupAccelerators;
      }
      return popupAccelerators;
   }

   // Runs the popup menu item bound to the given accelerator, if any.
   boolean handleAccelerator(KeyStroke stroke, boolean doit) {
      try {
         Hashtable popupAccelerators = getAccelerators();
         if (popupAccelerators == null) {
            return false;
         }
         KeyStroke result;
         // Keys are looked up by KeyStroke equality, so only the key code and modifier bits built
         // in handleKeyEvent take part in matching.
         result = (KeyStroke) popupAccelerators.get(stroke);
         if (result == null) {
            return false;
         }
         // On key release doit is false: a match is only reported, so the release of an
         // accelerator key is consumed like its press.
         if (!doit) {
            return true;
         }
         JPopupMenu popup = getPopupMenu();
         if (popup == null) {
            return true;
         }
         Component[] components = popup.getComponents();
         // The menu is scanned from its last component, so when two items share an accelerator,
         // the later one in the menu is clicked.
         for (int i = components.length - 1; i >= 0; i--) {
            Component c = components[i];
            if (!(c instanceof JMenuItem)) {
               continue;
            }
            JMenuItem item = (JMenuItem) c;
            KeyStroke accel = item.getAccelerator();
            if (accel == null) {
               continue;
            }
            if (!stroke.equals(accel)) {
               continue;
            }
            // A disabled item is not clicked, but the key still counts as handled and is consumed.
            if (item.isEnabled()) {
               item.doClick();
            }
            return true;
         }
         return true;
      } catch (IDEError idee) {
         ide.reportError(idee);
         return false;
      }
   }

   // Handles popup accelerators and consumes various keystrokes such as arrow keys
   void handleKeyEvent(KeyEvent e) {
      try {
         int modifiers = e.getModifiers();
         boolean ctrlPressed = (modifiers & InputEvent.CTRL_MASK) != 0;
         boolean altPressed = (modifiers & InputEvent.ALT_MASK) != 0;
         boolean shiftPressed = (modifiers & InputEvent.SHIFT_MASK) != 0;
         // Only the Ctrl, Alt and Shift bits are kept, so other modifiers make no difference when
         // matching accelerators.
         KeyStroke stroke =
            KeyStroke.getKeyStroke(
               e.getKeyCode(),
               (modifiers
                  & (InputEvent.CTRL_MASK
                     | InputEvent.ALT_MASK
                     | InputEvent.SHIFT_MASK)));

         switch (e.getID()) {
            case KeyEvent.KEY_PRESSED :
               // Popup accelerators are tried before any of the built-in keys below.
               if (handleAccelerator(stroke, true)) {
                  e.consume();
                  return;
               }
               switch (e.getKeyCode()) {
                  default :
                     return;
                  case KeyEvent.VK_ESCAPE :
                     if (shiftPressed) {
                        return;
                     }
                     if (ctrlPressed) {
                        return;
                     }
                     if (altPressed) {
                        return;
                     }
                     // Plain Escape closes the active popup if there is one, and only otherwise
                     // goes to ide.onEscape.
                     if (!ide.getWindowManager().hideActivePopup()) {
                        ide.onEscape();
                     }
                     e.consume();
                     break;
                  case KeyEvent.VK_UP :
                     if (shiftPressed) {
                        return;
                     }
                     if (altPressed) {
                        return;
                     }
                     // Only Ctrl+Up moves up the stack. The event is consumed in debug mode or
                     // when the move fails; otherwise it passes on.
                     if (!ctrlPressed) {
                        return;
                     }
                     try {
                        if (ide.canMoveUpStack()) {
                           ide.moveUpStack();
                        }
                        if (ide.isDebugMode()) {
                           e.consume();
                        }
                     } catch (IDEError idee) {
                        e.consume();
                        ide.reportError(idee);
                     }
                     break;
                  case KeyEvent.VK_DOWN :
                     if (shiftPressed) {
                        return;
                     }
                     if (altPressed) {
                        return;
                     }
                     // Ctrl+Down mirrors Ctrl+Up, moving down the stack.
                     if (!ctrlPressed) {
                        return;
                     }
                     try {
                        if (ide.canMoveDownStack()) {
                           ide.moveDownStack();
                        }
                        if (ide.isDebugMode()) {
                           e.consume();
                        }
                     } catch (IDEError idee) {
                        e.consume();
                        ide.reportError(idee);
                     }
                     break;
                  case KeyEvent.VK_G :
                     // Ctrl+Shift+G writes the IDE state to standard output and requests garbage
                     // collection, then falls through into the X case.
                     if (shiftPressed && ctrlPressed) {
                        ide.dumpState(System.out);
                        System.gc();
                     }
                  case KeyEvent.VK_X :
                     if (shiftPressed && ctrlPressed && altPressed) {
                        // This exception is caught by the Throwable handler at the end of this
                        // method.
                        throw new RuntimeException();
                     }
                     break;
                  case KeyEvent.VK_F :
                     if (shiftPressed && ctrlPressed && altPressed) {
                        ide.reportInternalError(new RuntimeException());
                     }
                     break;
                  case KeyEvent.VK_D :
                     if (shiftPressed && ctrlPressed && altPressed) {
                        // Ctrl+Shift+Alt+D opens the diagnostics only when the IDE reports it has
                        // some.
                        if (ide.hasDiagnostics()) {
                           ide.showDiagnostics();
                        }
                     }
                     break;
               }
               break;
            case KeyEvent.KEY_RELEASED :
               if (handleAccelerator(stroke, false)) {
                  e.consume();
                  return;
               }
               switch (e.getKeyCode()) {
                  default :
                     return;
                  case KeyEvent.VK_ESCAPE :
                     if (shiftPressed) {
                        return;
                     }
                     if (ctrlPressed) {
                        return;
                     }
                     if (altPressed) {
                        return;
                     }
                     // Plain Escape is consumed on release too, matching its handling on press.
                     e.consume();
                     break;
                  case KeyEvent.VK_UP :
                  case KeyEvent.VK_DOWN :
                     if (shiftPressed) {
                        return;
                     }
                     // Up or Down releases with Ctrl or Alt, and without Shift, are consumed.
                     if ((!altPressed) && (!ctrlPressed)) {
                        return;
                     }
                     e.consume();
                     break;
               }
               break;
         }
      } catch (Throwable monkeysSpannerInWorks) {
         // Errors from key handling are ignored.
      }
   }

   /**
    * Inner, not static, so each action reports errors through the enclosing contents' ide.
    * actionPerformed repaints the main frame first, then runs execute, and reports an IDEError
    * instead of letting it escape.
    */
   abstract class PopupAction implements ActionListener {
      // Actions written with perform() instead of execute() run the same way.
      void execute() throws IDEError {
         perform();
      }

      void perform() throws IDEError {
      }

      public void actionPerformed(ActionEvent e) {
         try {
            ide.getMainFrame().repaint();
            execute();
         } catch (IDEError de) {
            ide.reportError(de);
         }
      }
   }
   // The same popup action under the names some windows use.
   abstract class ActionCommand extends PopupAction {
   }

   abstract class MenuAction extends PopupAction {
   }

   /**
    * Shared by every instance: each constructor adds 1 for its object and each finalize subtracts
    * 1.
    */
   private static ObjectCounterByClass instanceCounter =
      new ObjectCounterByClass();

   WindowContents(Container frame, IDE ide) {

      instanceCounter.adjustCount(this, 1);
      this.frame = frame;
      this.ide = _ide = ide;
      // createPanel runs inside this constructor, so a subclass override of it runs before that
      // subclass's own field initializers.
      createPanel();
   }

   public void finalize() throws Throwable {

      instanceCounter.adjustCount(this, -1);
      super.finalize();
   }

   /**
    * Returns the previous panel, null on the first call, so a caller replacing the panel still has
    * the old one.
    */
   JPanel createPanel() {
      JPanel oldPanel = panel;
      panel = _panel = new UpdatingPanel(this);
      return oldPanel;
   }

   final MouseListener getMouseListener() {
      return mouseListener;
   }

   final Container getFrame() {
      return frame;
   }

   void setFrame(Container frame) {
      this.frame = frame;
   }

   final JPanel getPanel() {
      return panel;
   }

   void onStep() throws IDEError {
   }

   void refresh() throws IDEError {
   }

   private void refreshIfPending() {
      if (!paintPending) {
         return;
      }
      // Any Throwable from refresh is reported, and paintPending is still cleared afterwards, so a
      // failing refresh is not retried on every paint.
      try {
         refresh();
      } catch (Throwable e) {
         Util.reportException(e);
      }
      paintPending = false;
   }

   // Whether refresh() is deferred until the panel is next painted.
   boolean shouldDefer() {
      return true;
   }

   void refreshNow() throws IDEError {
      refresh();
   }

   void requestRefresh() {
      // When deferred, only the flag is set and the work happens on the next paint. Otherwise
      // refresh runs now and an IDEError from it is dropped.
      if (shouldDefer()) {
         paintPending = true;
      } else {
         try {
            refresh();
         } catch (IDEError idee) {
         }
      }
      // A panel that is not showing is not repainted, so a deferred refresh waits until the panel
      // is next painted.
      if (panel.isShowing()) {
         panel.repaint();
      }
   }

   void repaintPanel() throws IDEError {
      if (panel.isShowing()) {
         panel.repaint();
      }
   }

   void onChanged() {
   }

   boolean canSave(boolean multiSave) {
      return true;
   }

   void saveState(String name) {
      saveSettings(name);
   }

   void restoreState(String name) {
      restoreSettings(name);
   }

   void activateWindow() {

      ide.activateContents(this);
   }

   String getDirectionLabel(int direction) {
      return "";
   }
   boolean canMove(int direction) {
      return false;
   }
   boolean canSearch(int direction) {
      return false;
   }
   boolean canAdvance(int direction) {
      return false;
   }

   String getSelectedText() {
      return null;
   }

   void onSelectRange(int direction, int index, int length) {
   }

   int getSelectionIndex() {
      return 0;
   }

   void onCaretMove(int pos) {
   }

   boolean isMultiSelect() {
      return false;
   }

   boolean canPaste() {
      // Pasting is allowed exactly when canClose is true.
      return canClose();
   }

   void onReplace(String replacement) {
   }

   void onCreate() {
   }

   void onDestroy() {
   }

   void flush() throws IDEError {
   }

   void onPopupSelect() throws IDEError {
   }

   boolean canScroll(int direction) {
      return false;
   }

   void onDeselect() {
   }

   final JPopupMenu createNamedPopupMenu(
      String name,
      String item,
      int row,
      int col) {
      // A row of -1 gives no menu. Otherwise the single action's key joins the parts; name "Watch"
      // and item "Add" give "PopupWatchAdd".
      if (row == -1) {
         return null;
      }
      Hashtable popupMap = new Hashtable();
      popupMap.put("Popup" + name + item, new PopupAction() {
         void execute() throws IDEError {
            onPopupSelect();
         }
      });
      return ide.getMenuBuilder().createPopup(name, popupMap);
   }

   JPopupMenu getPopupMenu() throws IDEError {
      return null;
   }

   void onFocusLost() throws IDEError {
   }

   boolean canUndo() {
      return true;
   }

   void onVisibilityChange(boolean visible) {
   }

   void onOpen() throws IDEError {
   }

   void onFocusGained() throws IDEError {

   }

   void onEdit() throws IDEError {
   }
   boolean isDirty() {
      return false;
   }

   boolean canRename() {
      return false;
   }

   boolean canClose() {
      return false;
   }

   boolean canPrint() {
      return false;
   }

   boolean isFiltered() {
      return false;
   }

   // Drag and drop
   private DropTarget dropTarget = null;
   private DragSource dragSource = null;

   /**
    * acceptsDrop and supportsDrag are asked once, here; later changes in their answers do not add
    * or remove the drop target or gesture recognizer.
    */
   final void enableDragAndDrop(Component c) {

      if (acceptsDrop()) {
         dropTarget = new DropTarget(c, this);
      }

      if (supportsDrag()) {
         dragSource = new DragSource();
         dragSource.createDefaultDragGestureRecognizer(c, DnDConstants.ACTION_COPY, this); // Copy action
      }
   }

   public final void dragEnter(DropTargetDragEvent event) {

      // The drag is accepted for copying only when this contents takes drops at all and at the
      // pointer location. dragOver repeats this check on each move, so acceptance can change with
      // position.
      if (acceptsDrop() && acceptsDropAt(event.getLocation())) {
         event.acceptDrag(DnDConstants.ACTION_COPY);
      } else {
         event.rejectDrag();
      }
   }

   public final void dragExit(DropTargetEvent event) {
   }

   public final void dragOver(DropTargetDragEvent event) {

      dragEnter(event);
   }

   boolean acceptsDropAt(Point p) {

      return true;
   }

   boolean isDragSource() {

      return false;
   }

   String transformDrop(WindowContents destination, String transferred) {

      return transferred;
   }

   public final void drop(DropTargetDropEvent event) {

      try {
         Transferable transferable = event.getTransferable();
         // Only string data is taken; any other flavor, or a refused location, rejects the drop.
         if (acceptsDropAt(event.getLocation())
            && transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            event.acceptDrop(DnDConstants.ACTION_COPY);
            String txt = (String) transferable.getTransferData(DataFlavor.stringFlavor);

            // The drag origin is recorded by the source in dragGestureRecognized and cleared in
            // dragDropEnd. This lets the source rewrite the text for this destination before
            // onInsert receives it.
            WindowContents source = ide.getDragOrigin();
            if (source != null && source.isDragSource()) {
               txt = source.transformDrop(this, txt);
            }

            onInsert(txt);

            // dropComplete(true) is sent only after onInsert returns; an exception from reading
            // the data rejects the drop instead.
            event.getDropTargetContext().dropComplete(true);
         }
         else {
            event.rejectDrop();
         }
      } catch (IOException exception) {
         exception.printStackTrace();
         event.rejectDrop();
      } catch (UnsupportedFlavorException ufException) {
         ufException.printStackTrace();
         event.rejectDrop();
      }
   }

   public final void dropActionChanged(DropTargetDragEvent event) {
   }

   public final void dragGestureRecognized(DragGestureEvent event) {

      String value = getDragText();
      // No drag starts without text. The base getDragText returns null, so only contents that
      // override it can start a drag.
      if (value == null || value.length() == 0) {
         return;
      }

      StringSelection text = new StringSelection(value);
      dragSource.startDrag(event, DragSource.DefaultMoveDrop, text, this);
      // The origin is recorded after startDrag returns; dragDropEnd clears it when the drag
      // finishes.
      ide.setDragOrigin(this);
   }

   public final void dragDropEnd(DragSourceDropEvent event) {

      ide.clearDragOrigin();
   }

   public final void dragEnter(DragSourceDragEvent event) {

      DragSourceContext context = event.getDragSourceContext();

      //intersection of the users selected action, and the source and target actions
      int myaction = event.getDropAction();
      // The copy-drop cursor shows only while the current drop action includes ACTION_COPY.
      if ((myaction & DnDConstants.ACTION_COPY) != 0) {
         context.setCursor(DragSource.DefaultCopyDrop);
      } else {
         context.setCursor(DragSource.DefaultCopyNoDrop);
      }
   }

   public final void dragExit(DragSourceEvent event) {

      DragSourceContext context = event.getDragSourceContext();
      context.setCursor(DragSource.DefaultCopyNoDrop);
   }

   public final void dragOver(DragSourceDragEvent event) {

      dragEnter(event);
   }

   public final void dropActionChanged(DragSourceDragEvent event) {
   }

   void onInsert(String s) {
   }

   String getDragText() {

      return null;
   }

   boolean acceptsDrop() {

      return false;
   }

   boolean supportsDrag() {

      return false;
   }

   void onDragEnd() {
   }

   // End drag and drop calls

   void activate() {
      activated();
   }

   void setCurrentId(String id) {
      currentId = id;

   }

   final String getCurrentId() {

      return currentId;
   }

   void insertText(String txt) {

      ide.getWindowManager().setStatusText(txt);
   }

   void updateResource(String res, Object update) {
      // The resource string is formatted with update and shown as status text through insertText.
      insertText(Util.format1(ide.getResource(res), update));
   }

   // Names IDE and TabbedContents call. Where the hook above has another name (copy is
   // onFocusGained, cut onOpen, paste onEdit, canCut isDirty, isEditable canClose, showPopup
   // onFocusLost), these call it, so the contents overriding that hook answer.
   void gainingFocus() {
      // Focus gain and activated both go through onActivate, so contents need override only that
      // one hook.
      onActivate();
   }

   void losingFocus() {
   }

   void grabFocus() {
      panel.requestFocus();
   }

   void activated() {
      onActivate();
   }

   void setHelpID(String id) {
      setCurrentId(id);
   }

   void resetPopupAccelerators() {
      clearAcceleratorCache();
   }

   void updateImmediately() throws IDEError {
      refreshNow();
   }

   void redraw() throws IDEError {
      repaintPanel();
   }

   JPopupMenu makePopup() throws IDEError {
      return getPopupMenu();
   }

   void showPopup() throws IDEError {
      onFocusLost();
   }

   void dispose() {
   }

   // The window's title: the resource string res with arg in place of %1.
   void setTitle(String res, String arg) {
      ide.getWindowManager().setContentsTitle(this, Util.format1(ide.getResourceString(res), arg));
   }

   // Contents that edit a file make it writable first; the others have nothing to check.
   boolean ensureWritable() {
      return true;
   }

   void saveSettings(String prefix) {
   }

   void restoreSettings(String prefix) {
   }

   boolean prepareForClosing(boolean canCancel) {
      return true;
   }

   void closing() {
   }

   void update() {
   }

   void clear() throws IDEError {
   }

   void cut() throws IDEError {
      onOpen();
   }

   void copy() throws IDEError {
      onFocusGained();
   }

   void paste() throws IDEError {
      onEdit();
   }

   boolean canCut() {
      return isDirty();
   }

   boolean canRedo() {
      return false;
   }

   boolean isEditable() {
      // Editability follows canClose, so contents answer both through that one hook.
      return canClose();
   }

   boolean hasLineEnd(int direction) {
      return false;
   }

   void replaceSelection(String replacement) {
   }

   void scrollToCaret() {
   }

   void beginEdit() {
   }

   void endEdit() throws IDEError {
   }

   // Search cursor over the text of the contents; contents without text have none.
   static class a_2 {
   }

   boolean prepareCursor(int direction) {
      return false;
   }

   void destroyCursor() {
   }

   a_2 getString(int count) {
      return null;
   }

   boolean top(int count) {
      return false;
   }

   boolean move(int ch) {
      return false;
   }

   boolean getEOL(int change) {
      return false;
   }

   String getHilite() {
      return null;
   }

   void hilite(int line, int start, int end) {
   }

   int savePosition() {
      return 0;
   }

   void restorePosition(int basePosition) {
   }

   boolean supportsReplace() {
      // Base contents support no replacing, and prepareForReplace likewise returns false.
      return false;
   }

   boolean prepareForReplace() {
      return false;
   }

   void replaceHilite(String what) {
   }

   void beginReplacementGroup(String with, boolean max) {
   }

   void endReplacementGroup() {
   }

   void undoReplace() throws IDEError {
   }

   /** Called on each tick of the IDE's event timer; windows with state-dependent buttons override it. */
   void updateOnTimer() {
   }
}
