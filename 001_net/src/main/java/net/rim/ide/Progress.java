package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Manages the display of progress dialogs.
 * 
 */
  class Progress implements net.rim.ide.core.ProgressCallback {
   JDialog dialog;  // the dialog
   JProgressBar progressBar;  // the progress bar shown in the dialog
   JLabel statusLabel;
   IDE ide;  // parent IDE
   ProgressRunnable runnable;  // object to call at progress start
   IDEError error;  //if not null, an IDEError should be thrown from show()
   String title;  // dialog title
   int percent;  // position of the progress bar
   boolean allowCancel;  //true if cancel done by this dialog is allowed
   boolean finished;  //becomes true when the operation is completed
   Object lock = new Object(); //monitor shared between the dialog display delay and the operation

   long startTime;  // the time show() was called
   long lastUpdate;  // the time update() last changed the position
   long lastElapsedUpdate;  // the time the elapsed time was last updated

   // maximum value for the progress bar
   final static int MAX_PROGRESS = 1000;
   private final static int MIN_PADDING = 8;
   private final static int PADDING = 4;
   final static int MIN_WIDTH = 400;

   // Center the progress dialog
   private void centerDialog() {
      dialog.pack();

      // make sure the window is large enough
      Rectangle r = dialog.getBounds();
      // Widens the dialog to at least MIN_WIDTH. Its position is recomputed below, centred on the
      // screen.
      if (r.width < MIN_WIDTH) {
         r.width = MIN_WIDTH;
         r.x -= (MIN_WIDTH - r.width) / 2;
      }

      Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

      // center the dialog
      dialog.setBounds(new Rectangle(d.width / 2 - r.width / 2, d.height / 2
            - r.height / 2, r.width, r.height));

      dialog.doLayout();
   }

   //Method to be called from the operation thread.
   //Nothing is shown while the dialog has not been opened.
   void update(final int complete, final int total) {
      // The bar is scaled to 0..MAX_PROGRESS; 250 of 1000 gives 250. A total of -1 means the total
      // is unknown.
      int barPosition = (int)(1000.0 * complete / total);

      // check if the position has changed
      if (total != -1 && percent == barPosition)
         return;

      // check if we recently updated
      long time = System.currentTimeMillis();
      if (total != -1 && time - lastUpdate < 1000)
         return;
      lastUpdate = time;

      // update the progress bar
      percent = barPosition;

      //quit if the dialog is not shown
      if (dialog == null) return;
      
      // update the dialog (only from the swing thread)
      if (total == -1) {
         // With an unknown total, the bar stays hidden and the "time unknown" label is shown once.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               if (!statusLabel.isVisible()) {
                  statusLabel.setText(ide.getResourceString("ProgressTimeUnknown"));
                  statusLabel.setVisible(true);
                  centerDialog();
               }
            }
         });
      } else {
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               // update the progress bar
               if (!progressBar.isVisible()) {
                  progressBar.setVisible(true);
                  centerDialog();
               }
               progressBar.setValue(percent);
      
               // check if we recently updated the display
               long time = System.currentTimeMillis();
               if (time - lastElapsedUpdate < 1000)
                  return;
               lastElapsedUpdate = time;
      
               // update the amount of time elapsed
               int secondsElapsed = (int)((time - startTime) / 1000);
               // After 5 seconds, remaining time is extrapolated. For example, 10 s at 250 gives
               // 10*1000/250 = 40 s in total and 30 s remaining.
               if (secondsElapsed > 5 && percent != 0) {
                  // calculate the time remaining
                  int secondsTotal = secondsElapsed * MAX_PROGRESS / percent;
                  int secondsRemaining = secondsTotal - secondsElapsed;
      
                  // update the label
                  if (secondsRemaining > 60)
                     statusLabel.setText(ide.getResourceString("ProgressTimeUnknown"));
                  else
                     statusLabel.setText(Util.format1(ide.getResourceString("ProgressTimeRemaining"), (Object) Integer.toString(secondsRemaining)));
      
                  if (!statusLabel.isVisible()) {
                     statusLabel.setVisible(true);
                     centerDialog();
                  }
               }
            }
         });
      }
   }

   void finish() {
      //make sure any sync call ends from here
      synchronized(lock) {
        finished = true;
        lock.notify();
      }
      if (dialog != null)
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  dialog.dispose();
               }
            });
   }

   // create the progress object
   Progress(IDE ide, String title, ProgressRunnable run, boolean allowCancel) {
      this.allowCancel = allowCancel;
      this.ide = ide;
      this.runnable = run;
      this.title = title;
   }

   // a task of the core classes, which reports through the ProgressCallback methods
   Progress(IDE ide, String title, final net.rim.ide.core.ProgressRunnable run, boolean allowCancel) {
      this(ide, title, new ProgressRunnable() {
         public void run(Progress progress) throws IDEError {
            run.run(progress);
         }
         public void stop() {
            run.stop();
         }
      }, allowCancel);
   }

   public void setProgress(int complete, int total) {
      update(complete, total);
   }

   public void done() {
      finish();
   }

   void close() {
      finish();
   }

   /**
    * Runs the operation off the calling thread. Any failure is stored in error for show() to
    * rethrow, and finish always runs so show() stops waiting.
    */
   static class ProgressWorker extends Thread  implements Runnable {
      private final Progress owner;
      ProgressWorker(Progress owner){
         this.owner = owner;
      }
      public void run() {
         try {
            owner.runnable.run(owner);
         } catch (IDEError e) {
            e.printStackTrace();
            owner.error = e;
         } catch(Throwable t){
            t.printStackTrace();
            owner.error = new IDEError(t);
         }finally{
            owner.finish();
         }
      }
   }
   
   // set the title of the progress dialog
   public synchronized void setTitle(String title) {
      if (dialog != null)
         dialog.setTitle(title);
      else
         this.title = title;
   }

   void run() throws IDEError {
      show();
   }

   void start() throws IDEError {
      show();
   }

   void execute() throws IDEError {
      show();
   }

   // show the dialog
   void show() throws IDEError {
      
      // The worker starts before the dialog is built, so a fast operation can finish before any
      // dialog is assigned.
      new ProgressWorker(this).start();
      
      // create the dialog pane
      final JDialog progress = new JDialog(ide.getMainFrame(), true);
      JPanel panel = OptionsPanel.createVerticalPanel();

      // create the cancel button
      JButton cancel = ide.createButton("Cancel");
      cancel.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            runnable.stop();
         }
      });

      // add the progress bar
      panel.add(OptionsPanel.createVerticalSpacer());
      progressBar = new JProgressBar(0, MAX_PROGRESS);
      panel.add(OptionsPanel.createVerticalSpacer());
      panel.add(progressBar);
      progressBar.setVisible(false);

      // add the status label
      statusLabel = new JLabel();
      statusLabel.setVisible(false);
      panel.add(OptionsPanel.createVerticalSpacer());
      panel.add(statusLabel);

      // add the cancel button if necessary
      panel.add(OptionsPanel.createVerticalSpacer());
      if (allowCancel) {
         JPanel flow = new JPanel();
         flow.setLayout(new FlowLayout());
         flow.add(cancel);
         panel.add(flow);
         panel.add(OptionsPanel.createVerticalSpacer());
      }

      // create the border around the dialog
      JPanel horz = OptionsPanel.createHorizontalPanel();
      horz.add(OptionsPanel.createHorizontalGap());
      horz.add(panel);
      horz.add(OptionsPanel.createHorizontalGap());
      progress.getContentPane().add(horz);

      // Closing the window does nothing; only finish() or Cancel ends it.
      progress.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

      // set the dialog title
      progress.setTitle(title);

      // show the dialog if we are running long
      startTime = System.currentTimeMillis();
      lastUpdate = startTime;
      lastElapsedUpdate = startTime;
      
      synchronized(lock){
        // Checking finished under the lock catches a notify that happened before the wait began.
        if(!finished) {
            try{
                //if batch mode wait for operation to complete
                //otherwise wait for the dialog delay.
                lock.wait(ide.isBatchMode()?0:1000);
            } catch (InterruptedException ie) 
            { //ignore
            }
           }
          if(!finished ) {
            // dialog is set under the same lock finish() takes. Either finish() sees it and
            // disposes it, or this code sees finished and shows nothing.
            dialog=progress;
            centerDialog();
          }
        }
        
      if (dialog != null)
      	dialog.show();

      // The worker's failure is rethrown in the caller's thread once the dialog has closed.
      if (error != null)
         throw error;
   }
}
