/*
 * Wraps one component in a Scrollable panel so an enclosing scroll pane moves in steps aligned to
 * a fixed pixel unit and can optionally stretch the component to the viewport's width.
 */
package net.rim.ide;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import net.rim.ide.core.ObjectCounter;

/**
Panel that wraps a single component for use inside a JScrollPane,
scrolling in fixed-size steps.
*/
class ScrollSavvyPanel extends JPanel implements Scrollable{

	private int scrollUnit = 20;//control scrolling rate, in pixels

	private boolean tracksWidth = true;//should panel expand to widest component?

	public Dimension getPreferredScrollableViewportSize(){
		return getPreferredSize();
	}

	public ScrollSavvyPanel( JComponent component)
	{
		this( component, true );
	}

	/**
	 * Finalize method that unregisters this object from the object counter.
	 *
	 * @exception Throwable
	 */
	public void finalize() throws Throwable
	{
		ObjectCounter.remove(this);
		super.finalize();
	}

	public ScrollSavvyPanel (JComponent component, boolean tracksWidth){
		super();
		ObjectCounter.add( this );
		this.tracksWidth = tracksWidth;
		// CardLayout takes the constraint string as the card's name and shows the single card
		// filling the panel.
		setLayout( new CardLayout() );
		// Replaces the component's border with 8 pixels of empty space on each side.
		component.setBorder( BorderFactory.createEmptyBorder( 8, 8, 8, 8 ) );
		add( component, BorderLayout.CENTER );
	}

	/**
	 * Scrolls to the next multiple of scrollUnit. With y 45, up gives 45-40=5 and down gives
	 * 60-45=15; at y 40, up computes 0 and returns 1.
	 */
	public int getScrollableUnitIncrement( Rectangle visibleRect, int orientation, int direction )
	{
		int currentPosition=0;

		if (orientation == SwingConstants.HORIZONTAL)
			currentPosition = visibleRect.x;
		else
			currentPosition = visibleRect.y;
		int unit;
		if (direction < 0)
			unit= currentPosition-(currentPosition/scrollUnit)*scrollUnit;
		else
			unit = ((currentPosition/scrollUnit)+1)*scrollUnit-currentPosition;

		return (unit<=0)? 1 : unit;
	}

	/**
	 * Pages by the visible size less one unit so one unit stays in view, so a height of 300 pages
	 * by 280.
	 */
	public int getScrollableBlockIncrement( Rectangle visibleRect,
											int orientation,
											int direction) {
		int unit;
		if (orientation == SwingConstants.HORIZONTAL)
			unit = visibleRect.width - scrollUnit;
		else
			unit = visibleRect.height - scrollUnit;
		return (unit<=0)? 1 : unit;
	}




	/**
	 * When true the width follows the viewport and no horizontal scrolling occurs.
	 */
	public boolean getScrollableTracksViewportWidth(){
		return tracksWidth;
	}


	/**
	 * Height never follows the viewport, so a taller component scrolls vertically.
	 */
	public boolean getScrollableTracksViewportHeight(){
		return false;
	}
}
