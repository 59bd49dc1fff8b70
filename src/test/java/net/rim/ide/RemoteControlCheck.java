package net.rim.ide;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Run inside the IDE by DebugWindowsTest (IDE.main -test RemoteControlCheck "dir|key|png"): the
 * simulator stand-in for dir runs in this JVM (protocol 1.29, its log on stderr) and the Debugger
 * starts a session against it; Debug > Continue runs the program to its end, and View > Remote
 * Control starts the proxy (SimulatorProxyCommand) with "-key key". Prints the window's rows and the
 * stand-in's log once it tells of an input event.
 */
class RemoteControlCheck extends DebugWindowsCheck {
    RemoteControlCheck(String arg) {
        super(arg);
    }

    void session() throws Throwable {
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        final PrintStream err = System.err;
        // Every byte still reaches the real stderr and is also kept in log, which the wait below
        // polls for "input event".
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                err.write(b);
                synchronized (log) {
                    log.write(b);
                }
            }
        }, true));
        Thread vm = new Thread() {
            public void run() {
                try {
                    simulator.Simulator.main(new String[] { "-dir", args[0], "-minor", "29" });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        vm.setDaemon(true);
        vm.start();
        IDEProperties s = ide.getSettings();
        s.setString("SimulatorDirectory", args[0]);
        s.setString("CommunicationType", "socket");
        s.setBoolean("SimulatorLaunch", false);
        ide.setMenuItem("MenuDebugBreakOnStartup", true);
        // Appends "-key" and args[1] to whatever proxy command the settings already hold.
        s.setString("SimulatorProxyCommand", s.getString("SimulatorProxyCommand") + " -key " + args[1]);
        final Debugger d = ide.getDebugger();
        d.applyCommType();
        try {
            d.launchSimulator();
            edt(new Job() {
                public void run() throws Throwable {
                    d.continueRun();
                    ide.getWindowManager().openWindow("RemoteControl");
                }
            });
            // Waits up to 20 s, polling every 100 ms; on timeout it goes on and prints what the
            // window and the log hold.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                    && log.toString().indexOf("input event") < 0;)
                Thread.sleep(100);
            settle();
            edt(new Job() {
                public void run() throws Throwable {
                    Component f = (Component) ide.getWindowManager().getContentsByName("RemoteControl").getFrame();
                    List rows = new ArrayList();
                    rows(f, rows);
                    System.out.println("RemoteControl: " + rows + ", running " + ide.getDebugAPI().isRunning());
                    // The image is written only when a third argument names the png file.
                    if (args.length < 3) return;
                    BufferedImage img = new BufferedImage(f.getWidth(), f.getHeight(), BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = img.createGraphics();
                    f.paint(g);
                    g.dispose();
                    ImageIO.write(img, "png", new File(args[2]));
                }
            });
            System.out.println("stand-in log:\n" + log);
        } finally {
            // Runs even when a step threw, so the debug session is shut down; the null check
            // covers a launch that left no API.
            if (d.getApi() != null) d.getApi().shutdown();
        }
    }
}
