/*
 * Listener that, on every state change, makes u both enabled and editable exactly when r is
 * selected, so clearing r locks u.
 */
package net.rim.ide;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ResourceEditorContentsCClosure2 implements ChangeListener {
	private final ResourceEditorContents contents;
	private final ResourceEditorContents.c outer;  
	ResourceEditorContentsCClosure2(ResourceEditorContents.c c, ResourceEditorContents contents) {
		super();
		outer = c;
		this.contents = contents;		
	}
	
	public void stateChanged(ChangeEvent event) {
		// set the state of the text field
		boolean enabled = outer.r.isSelected();
		outer.u.setEnabled(enabled);
		// Editability follows the same flag, so selecting r again makes u writable again.
		outer.u.setEditable(enabled);
	}
}
