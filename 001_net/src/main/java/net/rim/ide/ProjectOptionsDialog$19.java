/*
 * Normalises the text of the nowx field and always accepts it.
 */
package net.rim.ide;

import javax.swing.InputVerifier;
import javax.swing.JComponent;

class ProjectOptionsDialog$19
		extends InputVerifier
{

	ProjectOptionsDialog$19(ProjectOptionsDialog owner)
	{
		this.owner = owner;
	}

	public boolean verify(JComponent input)
	{
		String text = owner.nowxField.getText();
		text = text.trim();
		text = text.replace(' ', ';');
		// Trimming and then replacing spaces turns "x y " into "x;y".
		owner.nowxField.setText(text);
		return true;
	}

	private final ProjectOptionsDialog owner;
}
