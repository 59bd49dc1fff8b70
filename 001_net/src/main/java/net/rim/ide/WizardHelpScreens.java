package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Box;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Multi-page wizard dialog with 'Back', 'Next', 'Finish' and 'Cancel' buttons.
 */
class WizardHelpScreens extends IDEDialog
{
    /** Current IDE instance */
    IDE ide;
    
    /** Main panel for current display */
    private JPanel contentPanel; 
    
    /** 
     * Current keyboard listener.
     */
    private KeyListener keyListener;
    
    /** Current index in tab array, starting at 0 */
    int currentIndex = 0; // Index to start up the first tab, inclusive
    
    /** Max index in tab array, starting at 0 */
    int lastIndex = 0; // Index from which this instance shall not exceed, inclusive
    
    /** 'Next' button */
    JButton nextButton;
    
    /** 'Back' button */
    private JButton backButton;
    
    /** 'Finish' button */
    private JButton finishButton;
    
    /** Current components */
    private JComponent[] currentComponents;
    
    /** Whether the dialog has been closed through 'Finish' */
    boolean finished;
    
    /** Debug Mode? */
    static final boolean DEBUG_MODE = false;
    
    
    /** 
     * Default constructor 
     *
     * @param ide Current IDE instance
     */
    WizardHelpScreens(IDE ide)
    {
        super("WizardHelpScreensName", ide, ide.getMainFrame(), "WizardHelpScreensTitle", true);

        this.ide = ide;
        
        // One listener is shared by the dialog, its buttons and the page fields. The isConsumed
        // checks make sure a key press is acted on only once, however many of those components see
        // it.
        keyListener = new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.isConsumed()) return;
                
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    // Escape cancels just as 'Cancel' does.
                    cancel();
                    e.consume();
                }					
            }
            
            public void keyTyped(KeyEvent e) { 
                if (e.isConsumed()) return;
                
                if (e.getKeyChar() == '\n') {
                    
                    /* Simulate mnemonic activation of the 'Next' button,
                    * also where the user activates 'Enter' when a text
                    * field is focused.
                    */  
                    
                    if (currentIndex == lastIndex) return;
                    // nextButton is null until initialize has built the buttons. It stays null for
                    // good if initialize got no titles.
                    if (nextButton == null || !nextButton.isEnabled()) return;
                    next();
                    e.consume();
                }
            }
        };
    }
    
    
    /**
     * Call input verifiers of current components. 
     *
     * @return <code>true</code> if <b>all</b> verifiers here return <code>true</code>, 
     * <code>false</code> otherwise.
     */
    boolean verifyInputs()
    {
        // Verification stops at the first failing component, so verifiers later in the array do
        // not run. A null array, or one with no verifiers, counts as valid.
        JComponent[] fields = getCurrentComponents();
        
        if (fields != null) 
        {
            for (int i=0; i<fields.length; i++) 
            {               
                JComponent c = fields[i];
                InputVerifier v = c.getInputVerifier();
                if (v != null) {
                    boolean result = v.verify(c);
                    if (!result) { // v.verify(c) is normally called inside shouldYieldFocus(c).
                        return false;
                    }
                }
            }
            
        }
        
        return true;    
    }
    
    /**
     * Set current index.
     *
     * @param count Index to be set
     */
    void setIndex(int count)
    {
        // Valid range is 0 to lastIndex inclusive. With three titles, lastIndex is 2.
        if (count < 0 || count > lastIndex) 
        {
            throw new IllegalArgumentException("Index:"+currentIndex+" cannot be set to:"+count);
        }
        currentIndex = count;
    }
    
    /**
     * Obtain the current index of tabs. 
     *
     * @return Current index
     */
    int getIndex()
    {
        return currentIndex;
    }
    
    /** Show the current page */
    private void showPage()
    {
        try {
            // The dialog is hidden and emptied before it is rebuilt. prepareContent must therefore
            // add the page's components back. If it throws, the catch below leaves the dialog
            // hidden.
            setVisible(false);
            getContentPane().removeAll();
            prepareContent();
            // Next is disabled on the last page. Together with the Enter check in the key
            // listener, this stops next() from moving past lastIndex.
            nextButton.setEnabled(currentIndex<lastIndex);
            show();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    } // end of showPage()
    
    /** Called when user clicks the '<-' button */
    void previous()
    {
        currentIndex -- ;
        // Going back from page 0 leaves currentIndex at -1 and disposes the dialog. It does not
        // set finished, so confirmFinish then returns false.
        if (currentIndex < 0) 
        {
            dispose();
            return;
        }
        
        showPage();
    }
    
    /** 
     * Go to next tab when the '->' button is clicked. 
     */
    void next()
    {
        boolean done = verifyInputs();
        if (!done) {
            return;
        }
        
        // There is no bound check here. Callers stop at lastIndex through the disabled button and
        // the Enter handler.
        currentIndex ++;
        showPage();
    }
    
    /**
     * Cancel current dialog with all tabs unsaved 
     */
    void cancel()
    {
        setFinished(false);
        dispose();
    }
    
    /** 
     * Verify inputs and close this dialog if they are valid
     */
    void finish()
    {
        boolean done = verifyInputs();
        if (done == false) {
            return;
        }
        
        setFinished(true);
        dispose();
    }
    
    // ------------------------------------
    // SETTER METHODS
    // ------------------------------------
    
    /**
     * @param enabled Whether the 'Finish' button is enabled
     */
    void setFinishEnabled(boolean enabled)
    {
        // The button is null before initialize runs.
        if (finishButton == null) {
            return;
        }
        this.finishButton.setEnabled(enabled);
    }
    
    /**
     * Set the 'Next' button enabled. On the last page
     * the 'Next' button is always disabled.
     * @param enabled Whether it's enabled
     */
    void setNextEnabled(boolean enabled)
    {
        if (nextButton == null) {
            return;
        }
        // On the last page Next stays disabled whatever is passed in.
        if (currentIndex < lastIndex) {
            nextButton.setEnabled(enabled);
        } else {
            nextButton.setEnabled(false);
        }
    }
    
    /** 
     * Verify the current inputs and report whether the dialog
     * has been closed through 'Finish'.
     * Subclasses can override this method in order to 
     * perform specific actions, yet still call this 
     * super method at last. 
     * @throws IDEError exception in IDE
     * @return Whether next step can be started normally
     */
    boolean confirmFinish() throws IDEError
    {
        boolean verify = verifyInputs();
        
        if (verify == false) {
            return false;
        }
        
        // Valid inputs alone are not enough. This is true only once finish has set the flag.
        return finished;
    }
    
    /**
     * @param value New value of the finished flag
     */
    void setFinished(boolean value)
    {
        this.finished = value;
    }
    
    /** Prepare for the content of tabs.
     * Subclasses can override this method.
     */
    void prepareContent()
    {
    }
    
    /**
     * @param fields Components to place in the panel
     * @param addFiller Whether to add a filler
     * @param listener Key listener for the components
     * @return The created panel
     */
    JPanel createOptionsPanel(JComponent[] fields, boolean addFiller, KeyListener listener)
    {
        return (JPanel) OptionsPanel.buildPanel(fields, addFiller, listener);
    }    
    
    /**
     * @param titles Resource keys of the page titles
     */
    private void updateTitle(String[] titles)
    {
        //titles may be too less
        if (currentIndex < 0 || currentIndex >= titles.length) {
            return;
        }

        setTitle(ide.getResourceString(titles[currentIndex]));
    }

    /**
     * @return Components of the current page
     */
    JComponent[] getCurrentComponents()
    {
        return currentComponents;
    }    
    
    /** 
     * Initialize this dialog with given parameters
     *
     * @param ide The IDE instance
     * @param name Dialog name (unused)
     * @param title Dialog title (unused)
     * @param helpID Help ID of this dialog
     * @param titles Titles of subscreens.
     * @param contents Contents of every page.
     * @param addFiller To add a vertical separator inside the dialog
     */
    protected void initialize(IDE ide, String name, String title, String helpID, String[] titles, JComponent[][] contents, boolean[] addFiller)
    {		
        // Without titles nothing is built, the buttons stay null and currentIndex becomes -1.
        if (titles == null) {
            currentIndex = -1;
            return;
        }

        // Every array is indexed by page number. contents must have at least titles.length
        // entries, and so must addFiller when it is not null.
        lastIndex = titles.length-1;
        this.ide = ide;

        updateTitle(titles);
        
        // Only the page at currentIndex, normally 0, is laid out here. Later pages come from
        // prepareContent through showPage.
        currentComponents = contents[currentIndex];		
        // A null addFiller means every page gets a filler.
        contentPanel = createOptionsPanel(contents[currentIndex], (addFiller==null ? true : addFiller[currentIndex]), keyListener);	
        contentPanel.add(OptionsPanel.createVerticalSpacer());	
        
        JPanel buttons = new JPanel();
        buttons.setLayout(new FlowLayout());

        JButton back = ide.createButton("BackArrow");//$NON-NLS-1$
        back.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                previous();
            }
        });

        JButton next = ide.createButton("NextArrow");//$NON-NLS-1$
        next.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                next();
            }
        });

        // cancel button
        JButton cancel = ide.createButton("Cancel");//$NON-NLS-1$
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });

        JButton finish = ide.createButton("Finish");//$NON-NLS-1$
        finish.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e ) {
                finish();
            }
        });
        
        // The listener goes on each button as well as the dialog, so Escape and Enter still work
        // whichever button has focus.
        back.addKeyListener(keyListener);
        next.addKeyListener(keyListener);
        cancel.addKeyListener(keyListener);
        finish.addKeyListener(keyListener);
        
        backButton = back;
        nextButton = next;
        nextButton.setEnabled(currentIndex<lastIndex);
        finishButton = finish;
        
        buttons.add(back);
        buttons.add(next);
        // 20-pixel gaps set Finish and Cancel apart from the navigation buttons.
        buttons.add(Box.createRigidArea(new Dimension(20, 0)));
        buttons.add(finish);
        buttons.add(Box.createRigidArea(new Dimension(20, 0)));
        buttons.add(cancel);
        
        // create the main output panel
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(contentPanel, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);

        addKeyListener(keyListener);

        ide.getContextHelp().register(this, "dialog", helpID);
        getContentPane().add(panel);
        
    } // end method initialize(...)
    
    /**
     * Wrapper of System.out.println(Object)
     * @param o Object to print
     */
    void log(Object o) 
    {
        System.out.println(o); 
    }
    
    /** 
     * @see java.awt.Component#show()
     */
    public void show() 
    {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The dialog is centred as if 400 pixels high but sized 450 high. On a 1280x1024 screen
        // this gives x = (1280-500)/2 = 390 and y = (1024-400)/2 = 312.
        Rectangle r = new Rectangle(
                                (screenSize.width - 500)/2, 
                                (screenSize.height - 400)/2, 
                                500,  // the width
                                450); // the height
        
        setBounds(r);        
        super.show();
    }
    
}
