/*
 * Listener that keeps v's enabled state in step with whether t is selected, and on each change,
 * when built with a non-null loc, copies loc into o and selects it in v.
 */
package net.rim.ide;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ResourceEditorContentsCClosure implements ChangeListener {
	private final ResourceEditorContents contents;
	private final String loc;
	private final ResourceEditorContents.c outer;  
	ResourceEditorContentsCClosure(ResourceEditorContents.c c, ResourceEditorContents contents, String loc) {
		super();
		outer = c;
		this.contents = contents;
		this.loc = loc;
	}
	
	public void stateChanged(ChangeEvent event) {
		// set the state of the combo box
		boolean enabled = outer.t.isSelected();
		outer.v.setEnabled(enabled);
		// A null loc skips both steps, leaving o and v's selection unchanged.
		if (loc != null) {
			outer.o = loc;
			outer.v.setSelectedItem(loc);
		}
	}
}
