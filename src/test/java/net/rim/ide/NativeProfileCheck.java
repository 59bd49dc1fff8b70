package net.rim.ide;

import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.rim.dwarf.DebugMethod;
import net.rim.ide.core.Resources;

/**
 * Run inside the IDE by DebugWindowsTest (IDE.main -test NativeProfileCheck "dir|classpath[|png]"):
 * in RIM mode, the Debugger starts the simulator stand-in in dir at protocol 1.41, Debug > Continue
 * runs to a breakpoint, View > Profile shows the profile, Options chooses the sampling type (its
 * sampled profile is shown, and again after Debug > Step Over), and the Native button opens the
 * native profile dialog, which is filled (dump and text file in the working directory, the map file
 * the stand-in wrote into dir) and confirmed; the check prints the Profile rows, the text NativeProfile wrote and the editor it opened.
 * The session runs on a worker thread and window work on the Swing thread, as in DebugWindowsCheck.
 */
class NativeProfileCheck extends DebugWindowsCheck {
    NativeProfileCheck(String arg) {
        super(arg);
    }

    void session() throws Throwable {
        IDEProperties s = ide.getSettings();
        s.setString("SimulatorDirectory", args[0]);
        s.setString("CommunicationType", "socket");
        s.setBoolean("SimulatorLaunch", true);
        ide.setMenuItem("MenuDebugBreakOnStartup", true);
        s.setBoolean("RIMMode", true);
        s.setString("SimulatorCommand", s.getString("DefaultSimulatorCommand") + " -minor 41");
        final Debugger d = ide.getDebugger();
        d.applyCommType();
        try {
            d.launchSimulator();
            DebugAPI api = d.getApi();
            DebugMethod m = api.getCurrentMethod();
            api.addCodeBreak(new DebugAddress(api.getCurrentAddress().getModule(), m.getLine(2).getOffset()));
            edt(new Job() {
                public void run() throws Throwable {
                    d.continueRun();
                }
            });
            // The wait gives up after 20 s without failing; the printed event code and line show
            // what was reached.
            long end = System.currentTimeMillis() + 20000;
            while (!api.isPaused() && System.currentTimeMillis() < end) Thread.sleep(50);
            settle();
            System.out.println("break: " + api.getEventCode() + " line " + api.getCurrentLine());

            final WindowManager wm = ide.getWindowManager();
            edt(new Job() {
                public void run() {
                    // A fixed frame size keeps the profile screenshots the same size from run to
                    // run.
                    ide.getMainFrame().setBounds(0, 0, 1000, 700);
                    wm.openWindow("Profile");
                }
            });
            settle();
            profile("Profile");

            // Options: the sampling profile type (1.37; at 1.41 it also turns native profiling on), then the sampled profile.
            press("Options");
            final Window options = waitDialog();
            edtNow(new Job() {
                public void run() {
                    List combos = new ArrayList();
                    components(options, JComboBox.class, combos);
                    // Every combo is searched, and any one listing the ProfileSample text gets it
                    // selected. The text comes from Resources, so it follows the loaded strings.
                    for (int c = 0; c < combos.size(); c++) {
                        JComboBox types = (JComboBox) combos.get(c);
                        for (int i = 0; i < types.getItemCount(); i++)
                            if (String.valueOf(types.getItemAt(i)).equals(Resources.get("ProfileSample"))) {
                                types.setSelectedIndex(i);
                                System.out.println("profile type: " + types.getSelectedItem());
                            }
                    }
                    ((AbstractButton) find(options, "OK")).doClick();
                }
            });
            settle();
            profile("Sampled");
            shot("-profile", wm.getContentsByName("Profile"));

            // Debug > Step Over: the run sends the sampling type again; the sampled profile follows the step.
            edt(new Job() {
                public void run() throws Throwable {
                    d.stepOver();
                }
            });
            // end is reset to give the step its own 20 s.
            for (end = System.currentTimeMillis() + 20000; !api.isPaused() && System.currentTimeMillis() < end;) Thread.sleep(50);
            settle();
            System.out.println("step: " + api.getEventCode() + " line " + api.getCurrentLine());
            profile("Stepped");

            // Native: the modal dialog of the files; the dump and the text go to the working directory.
            final File dmp = new File("native.dmp").getAbsoluteFile();
            final File txt = new File("native.txt").getAbsoluteFile();
            final File map = new File(args[0], "simulator.map");
            press("Native");
            final Window dialog = waitDialog();
            shot("-dialog", null);
            edtNow(new Job() {
                public void run() {
                    List fields = new ArrayList();
                    // The fields come in depth-first order: dump, text, map, then a fourth left
                    // empty. Fewer than four fields throws IndexOutOfBoundsException.
                    components(dialog, JTextField.class, fields);
                    ((JTextField) fields.get(0)).setText(dmp.getPath());
                    ((JTextField) fields.get(1)).setText(txt.getPath());
                    ((JTextField) fields.get(2)).setText(map.getPath());
                    ((JTextField) fields.get(3)).setText("");
                    System.out.println("native dialog: " + fields.size() + " fields");
                    ((AbstractButton) find(dialog, "OK")).doClick();
                }
            });
            // The text file counts as written once it is non-empty. The loop waits up to 10 s and
            // then reads whatever is there.
            for (end = System.currentTimeMillis() + 10000; txt.length() == 0 && System.currentTimeMillis() < end;)
                Thread.sleep(100);
            settle();
            System.out.println("native dump: " + dmp.length() + " bytes");
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader(txt));
            for (String line; (line = in.readLine()) != null;) System.out.println("native| " + line);
            in.close();
            // NativeProfile's text opened in an editor.
            final WindowContents[] editor = new WindowContents[1];
            edt(new Job() {
                public void run() {
                    for (java.util.Enumeration e = wm.getSourceEnumeration(); e.hasMoreElements();) {
                        SourceContents c = (SourceContents) e.nextElement();
                        if (txt.getName().equals(c.getFileName())) editor[0] = c;
                    }
                }
            });
            // A missing editor is printed as "none" rather than thrown, so the output shows it.
            System.out.println("editor: " + (editor[0] != null ? txt.getName() : "none"));
            shot("", editor[0]);
        } finally {
            // Runs even when a step threw: the API is shut down first, then the simulator is
            // stopped.
            if (d.getApi() != null) d.getApi().shutdown();
            d.stopSimulator();
        }
    }

    /** With a png name given, draws window's frame (else the dialog showing) into a png (suffix added to the name). */
    private void shot(String suffix, final WindowContents window) throws Throwable {
        // With no png argument, no pictures are taken.
        if (args.length < 3) return;
        // For example, "out.png" with suffix "-profile" becomes "out-profile.png"; a name not
        // ending in .png is left as is.
        final String png = args[2].replaceAll("\\.png$", suffix + ".png");
        // Gives pending repaints time to land before painting.
        Thread.sleep(500);
        edtNow(new Job() {
            public void run() throws Throwable {
                java.awt.Component w = window != null ? (java.awt.Component) window.getFrame() : dialog();
                // A zero-sized window would make BufferedImage throw IllegalArgumentException.
                BufferedImage img = new BufferedImage(w.getWidth(), w.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                w.paint(g);
                g.dispose();
                ImageIO.write(img, "png", new File(png));
            }
        });
    }

    /** Profile > Refresh, then prints the rows of the Profile window, each after prefix. */
    private void profile(final String prefix) throws Throwable {
        // Refresh runs first so the rows printed are the current ones.
        press("Refresh");
        settle();
        edt(new Job() {
            public void run() {
                List rows = new ArrayList();
                rows(ide.getWindowManager().getContentsByName("Profile").getPanel(), rows);
                for (int r = 0; r < rows.size(); r++) System.out.println(prefix + "| " + rows.get(r));
            }
        });
    }

    /** The modal dialog a button opened. */
    private static Window waitDialog() throws InterruptedException {
        // Polls every 100 ms for up to 10 s, then fails with "no dialog".
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
            Thread.sleep(100);
            if (dialog() != null) return dialog();
        }
        throw new IllegalStateException("no dialog");
    }

    /** Clicks the Profile window's button label once it is enabled (buttons follow the IDE's timer). */
    private void press(final String label) throws Throwable {
        final AbstractButton[] b = new AbstractButton[1];
        edt(new Job() {
            public void run() {
                b[0] = find(ide.getWindowManager().getContentsByName("Profile").getPanel(), label);
            }
        });
        // A missing button fails here, on the calling thread.
        if (b[0] == null) throw new IllegalStateException("no button " + label);
        // Waits up to 5 s for the button to be enabled, then clicks anyway.
        for (long end = System.currentTimeMillis() + 5000; !b[0].isEnabled() && System.currentTimeMillis() < end;)
            Thread.sleep(100);
        // The click is posted rather than waited for: a button that opens a modal dialog would
        // block until the dialog closed, and waitDialog has to find it first.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                b[0].doClick();
            }
        });
    }

    /** The components of c of a type, in order. */
    static void components(java.awt.Component c, Class type, List out) {
        // Depth-first, with a container before its children, so the list keeps on-screen nesting
        // order.
        if (type.isInstance(c)) out.add(c);
        if (c instanceof java.awt.Container) {
            java.awt.Component[] cs = ((java.awt.Container) c).getComponents();
            for (int i = 0; i < cs.length; i++) components(cs[i], type, out);
        }
    }
}
