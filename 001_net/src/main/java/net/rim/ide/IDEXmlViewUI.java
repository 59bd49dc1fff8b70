package net.rim.ide;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

public class 
IDEXmlViewUI
	extends BasicTextAreaUI
{
	/**
	 * Only JavaEditorContents components get an IDEXmlView. Any other component gets null.
	 */
	public View 
	create( Element anElement )
	{
		View        view = null;
		JTextComponent  component = getComponent();
	
		// Only set up the IDE View if the component is an editor of the expected kind;
		// otherwise no view is created.
		if( component instanceof SourceContents.JavaEditorContents )
			view = new IDEXmlView( anElement );
	
		return view;
	}
	
	/**
	 * Static factory that Swing's UIManager calls. Each component gets its own instance.
	 */
	public static ComponentUI 
	createUI( JComponent aJComponent )
	{
		return new IDEXmlViewUI();
	}
};
