/*
 * Runs the owner's shared access$000 check and lets focus leave the input only when that check
 * passes.
 */
package net.rim.ide;

import javax.swing.InputVerifier;
import javax.swing.JComponent;

class ProjectOptionsDialog$17
		extends InputVerifier
{

	ProjectOptionsDialog$17(ProjectOptionsDialog owner)
	{
		this.owner = owner;
	}

	public boolean verify(JComponent input)
	{
		return ProjectOptionsDialog.access$000(owner, input);
	}

	public boolean shouldYieldFocus(JComponent input)
	{
		return verify(input);
	}

	private final ProjectOptionsDialog owner;
}
