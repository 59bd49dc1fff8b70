/*
 * Runs the connection sequence the transports share. init shows a modal connect dialog while a
 * subclass thread started by startConnectThread does the actual connect. The thread reports
 * through shared fields: it sets connectError on failure and calls awaitConnectDialog. That method
 * sets cancelled to say the thread is done, then waits for connected, which is set when the dialog
 * is activated or when init skipped the dialog. init blocks in the dialog's show until something
 * disposes it, then restores the frame title and throws any stored error.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

abstract class TransportBase implements Transport
{
    protected InputStream input;
    protected OutputStream output;
    protected JDialog connectDialog;
    /**
     * Written by the connect thread and thrown by init on the calling thread after the dialog
     * closes.
     */
    protected IDEError connectError;
    protected IDE ide;
    /**
     * Set by the connect thread through awaitConnectDialog when it finishes; init polls it to
     * decide whether to show the dialog at all.
     */
    private boolean cancelled;
    private boolean dialogShown;
    /**
     * Set by ActivationListener, or by init when the dialog is never shown. awaitConnectDialog
     * waits on it so dispose does not run before the dialog is on screen.
     */
    private boolean connected;

    public abstract Class getExceptionClass();

    /**
     * Create and run in its own thread a new instance of a subclass of java.lang.Thread.
     * The new Thread should override run() with the connection procedure that the base class needs.
     */
    abstract void startConnectThread();

    /**
     * Called by the connect thread when it is done: waits until the dialog has been activated,
     * then closes it if it was shown.
     */
    void awaitConnectDialog() {
        cancelled = true;
        // Polls every 250 ms with no time limit.
        while (!connected) {
            Util.sleep(250);
        }
        if (dialogShown) {
            connectDialog.dispose();
        }
    }

    void cancel() {
        // Closes the transport, then disposes the dialog, which lets init return from show.
        fini();
        connectDialog.dispose();
        ide.getDebugSession().connectCancelled();
    }

    public void init(final IDE ide) throws IDEError {
        this.ide = ide;
        cancelled = false;
        final JFrame frame = ide.getFrame();
        final String title = frame.getTitle();
        if (ide.getDebugSession().isSimulator() && ide.getPreferences().getBoolean("MinimizeOnSimulatorLaunch")) {
            frame.setState(Frame.ICONIFIED);
        }
        frame.setTitle(ide.getString("ConnectTrying"));
        connectDialog = new JDialog(frame, true);
        final JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        connectDialog.setTitle(ide.getString("ConnectTrying"));
        panel.add(new JLabel(ide.getString("ConnectCancel"), SwingConstants.CENTER), BorderLayout.CENTER);
        {
            final JButton cancel = ide.createButton("Cancel");
            cancel.addActionListener(
                    new ActionListener()
                    {
                        public void actionPerformed(final ActionEvent e) {
                            cancel();
                        }
                    });
            final JPanel flow = new JPanel();
            flow.setLayout(new FlowLayout());
            flow.add(cancel);
            panel.add(flow, BorderLayout.SOUTH);
        }
        connectDialog.getContentPane().add(panel);
        {
            final Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            final int width = 300;
            final int height = 200;
            // Centers a 300 by 200 dialog on the screen.
            final Rectangle r = new Rectangle(d.width / 2 - width / 2, d.height / 2 - height / 2, width, height);
            connectDialog.setBounds(r);
        }
        // Closing the window does nothing, so the Cancel button is the user's only way out.
        connectDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        startConnectThread();
        //check each quarter second for up to 10 seconds.
        if (ide.getDebugSession().isSimulator()) {
            // Only for a simulator: 40 checks at 250 ms, up to 10 seconds, so a fast connect can
            // finish without the dialog ever appearing.
            for (int i = 0; i < 20 * 2; ++i) {
                Util.sleep(250);
                if (cancelled) {
                    break;
                }
            }
        }
        connectDialog.addWindowListener(new ActivationListener(this));
        if (!cancelled) {
            dialogShown = true;
            // Modal: blocks until the connect thread or cancel disposes the dialog.
            connectDialog.show();
        }
        else {
            // No dialog will be activated, so this releases the wait in awaitConnectDialog.
            connected = true;
        }
        frame.setTitle(title);
        if (connectError != null) {
            throw connectError;
        }
    }

    public abstract void fini();

    public abstract void interrupt();

    public abstract int readByte() throws IOException;

    public abstract void flush() throws IOException;

    public abstract void writeByte(int b) throws IOException;

    static class ActivationListener extends WindowAdapter
    {
        private final TransportBase owner;

        ActivationListener(final TransportBase owner) {
            this.owner = owner;
        }

        public void windowActivated(final WindowEvent e) {
            owner.connected = true;
        }
    }
}
