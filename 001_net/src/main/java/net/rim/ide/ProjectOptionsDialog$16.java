/*
 * Verifies the alias field by tidying its text first, then deferring to the owner's shared
 * access$000 check.
 */
package net.rim.ide;

import javax.swing.InputVerifier;
import javax.swing.JComponent;

class ProjectOptionsDialog$16
		extends InputVerifier
{

	ProjectOptionsDialog$16(ProjectOptionsDialog owner)
	{
		this.owner = owner;
	}

	public boolean verify(JComponent input)
	{
		String text = owner.aliasField.getText();
		text = text.trim();
		// Trimming and then replacing spaces turns " a b " into "a;b".
		text = text.replace(' ', ';');
		owner.aliasField.setText(text);
		return ProjectOptionsDialog.access$000(owner, input);
	}

	private final ProjectOptionsDialog owner;
}
