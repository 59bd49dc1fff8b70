package net.rim.ide;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

/**
 * Text area UI that creates an IDEJavaView for Java editor components.
 */
public class IDEJavaViewUI
	extends BasicTextAreaUI
{
	public View create( Element elem )
	{
		View v = null;
		JTextComponent c = getComponent();
		// Any other component gets a null view from this method.
		if( c instanceof SourceContents.JavaEditorContents)
		{
			v = new IDEJavaView( elem );
		}
		return v;    
	}

// Creates the IDEJavaViewUI delegate.

	public static ComponentUI createUI( JComponent c )
	{
		// A new delegate is created per component because the text UI keeps the component it was
		// installed on.
		return new IDEJavaViewUI();
	}
}
