package net.rim.ide;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.rim.ide.core.BaseDebugAPI;
import net.rim.ide.core.HWID;
import net.rim.ide.core.IDEError;
import net.rim.ide.core.ObjectCounter;
import net.rim.ide.core.Resources;
import net.rim.ide.core.Util;

/**
 * Special window contents type for the remote control window.
 */
class RemoteControlContents extends WindowContents {

	private ServerSocket serverSocket;
	private Socket keySocket;
	private Socket screenSocket;

	/**
	 * Accepts the key and screen connections.
	 */
	class ConnectThread extends Thread {
		// Instantiate an innerclass object to facilitate troubleshooting.
		class ConnectTag {
		}

		private ConnectTag connectTag = new ConnectTag();

		public void run() {
			try {
				ObjectCounter.add(connectTag);
				// Binds to the loopback address only, on port 3567 with a backlog of 50, so only
				// local processes can connect.
				serverSocket = new ServerSocket(3567, 50,
						InetAddress.getByName(null));
				// The first accepted connection always carries keys and the second always carries
				// the screen, so clients must connect in that order.
				keySocket = serverSocket.accept();
				// Disables Nagle's algorithm so each small key record goes out at once.
				keySocket.setTcpNoDelay(true);
				screenSocket = serverSocket.accept();
				screenSocket.setTcpNoDelay(true);

				// Both streams are set before the reader thread starts, so it never sees a null
				// _keyIn.
				_keyIn = keySocket.getInputStream();
				_screenOut = new BufferedOutputStream(
						screenSocket.getOutputStream());

				new KeyReaderThread().start();

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateScreen();
					}
				});
			} catch (Throwable th) {
				// Any failure, including the accept aborted by unwind closing the server socket,
				// ends here; the _unwound guard turns the repeat into a no-op.
				unwind();
			} finally {
				ObjectCounter.remove(connectTag);
			}
		}
	}

	/**
	 * The key reader thread.
	 */
	class KeyReaderThread extends Thread {
		// Instantiate an innerclass object instance to facilitate
		// troubleshooting.
		class ReaderTag {
		}

		private ReaderTag readerTag = new ReaderTag();

		/**
		 * Reads a big-endian int; bytes 00 00 01 02 give 258. Returns -1 if the stream ends inside
		 * the four bytes.
		 */
		int readInt() throws IOException {
			int b0 = _keyIn.read();
			if (b0 == -1)
				return -1;
			int b1 = _keyIn.read();
			if (b1 == -1)
				return -1;
			int b2 = _keyIn.read();
			if (b2 == -1)
				return -1;
			int b3 = _keyIn.read();
			if (b3 == -1)
				return -1;
			return ((b0 & 0xFF) << 24) + ((b1 & 0xFF) << 16)
					+ ((b2 & 0xFF) << 8) + ((b3 & 0xFF) << 0);
		}

		public void run() {
			try {
				ObjectCounter.add(readerTag);
				while (true) {
					// Each record is five ints (20 bytes); only the device field is checked for
					// end of stream.
					int device = readInt();
					if (device == -1) {
						unwind();
						return;
					}
					int event = readInt();
					int subMessage = readInt();
					int data0 = readInt();
					int data1 = readInt();
					enqueueEvent("SIM ", device, event, subMessage, data0,
							data1);
				}
			} catch (Throwable th) {
				// We catch the error to protect against exception generation
				// caused by socket closure.
				unwind();
			} finally {
				ObjectCounter.remove(readerTag);
			}
		}
	}

	/**
	 * Called when the contents are closed. We are forced to unwind ourself so
	 * the key reading thread will exit.
	 */
	public void closing() {
		// Passes false because the window is already closing; true would queue a second
		// closeWindow.
		unwind(false);
		super.closing();
	}

	// Set once the sockets have been closed; later unwinds do nothing.
	boolean _unwound;

	/**
	 * Called from the connect thread, the reader thread and updateScreen, so the work runs at most
	 * once under the lock.
	 */
	void unwind() {
		unwind(true);
	}

	/**
	 * Helper method for unwinding. Closes the sockets, optionally closes the
	 * window and stops the timers.
	 */
	void unwind(boolean close) {
		synchronized (this) {
			if (_unwound)
				return;
			_unwound = true;

			// Each close has its own try because sockets that were never accepted are still null,
			// and one failure must not skip the rest.
			try {
				keySocket.close();
			} catch (Throwable th) {
			}
			keySocket = null;

			try {
				screenSocket.close();
			} catch (Throwable th) {
			}
			screenSocket = null;

			try {
				serverSocket.close();
			} catch (Throwable th) {
			}
			serverSocket = null;

			if (close) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						_ide.getWindowManager().requestClose(_ide.getWindowManager().getContentsByName("RemoteControl"));
					}
				});
			}

			// Listeners are removed so a pending tick cannot call back into closed contents.
			_eventTimer.removeActionListener(_eventTimerListener);
			_eventTimer.stop();

			_updateScreenTimer.removeActionListener(_updateScreenTimerListener);
			_updateScreenTimer.stop();
		}
	}

	InputStream _keyIn;
	OutputStream _screenOut;

	void updateOnTimer() {
	}

	/**
	 * A pending event waiting to be pushed to the handheld.
	 */
	static class QueuedEvent {
		public int device;
		public int event;
		public int subMessage;
		public int data0;
		public int data1;
		public String message;

		public QueuedEvent(String message, int device, int event,
				int subMessage, int data0, int data1) {
			this.message = message;
			this.device = device;
			this.event = event;
			this.subMessage = subMessage;
			this.data0 = data0;
			this.data1 = data1;
		}
	}

	boolean _firstScreenUpdate = true;
	int _updateScreenPollsRequired = 0;

	/**
	 * Helper method for queuing an event. Events are queued internally and a
	 * timer is started that will dispatch them to the handheld after a delay of
	 * about 1/4 of a second. If the user continues to press keys within the
	 * delay period then all the keys pressed will be buffered.
	 */
	void enqueueEvent(String msg, int device, int event, int subMessage,
			int data0, int data1) {
		// Events typed while the debugger is stopped are dropped, not queued.
		if (!_ide.getDebugAPI().isRunning()) {
			_message.setText("Cannot send events at a breakpoint");
			return;
		}
		synchronized (_queue) {
			_message.setText("Buffering events ...");
			msg += ":" + System.currentTimeMillis();
			System.out.println("ENQ " + msg);
			_queue.addElement(new QueuedEvent(msg, device, event, subMessage,
					data0, data1));
			// Each new event pushes the 250 ms deadline back, so a burst of keys is sent together
			// once typing pauses.
			_eventTimer.restart();
		}
	}

	/**
	 * Helper method for dequeuing the next pending event. Returns null if there
	 * are no events to be dequeued.
	 */
	QueuedEvent dequeueEvent() {
		synchronized (_queue) {
			if (_queue.size() == 0)
				return null;
			return (QueuedEvent) _queue.remove(0);
		}
	}

	/**
	 * The queueing delay timer has fired. Wait for a quiescent keyboard event
	 * buffer then dequeue and process all the buffered events.
	 */
	void eventTimerFired() {
		DebugAPI api = _ide.getDebugAPI();
		if (api.isPaused()) {
			// While paused, the batch is retried 250 ms later instead of being pushed.
			_eventTimer.restart();
			return;
		}
		synchronized (_queue) {
			if (_queue.size() == 0) {
				return;
			}
			// The queue lock is re-entered by dequeueEvent; holding the hook lock too keeps the
			// whole batch together as one run of hooks.
			synchronized (api.getInterruptAndRunHookSyncObject()) {
				while (true) {
					final QueuedEvent e = dequeueEvent();
					if (e == null) {
						// After a batch, allows up to 3 extra 500 ms polls when the screen buffer
						// comes back null.
						_updateScreenPollsRequired = 3;
						_updateScreenTimer.restart();
						break;
					}
					_message.setText("Sending events ...");
					System.out.println("DEQ " + e.message);
					api.interruptAndRunHook(new OnBreakpointHook() {
						public void onBreakpoint() {
							try {
								System.out.println("PUSH" + e.message);
								api.pushEvent(e.device, e.event, e.subMessage,
										e.data0, e.data1);
							} catch (IDEError idee) {
							}
						}
					});
				}
			}
		}
	}

	/**
	 * A timer that is used to group input events.
	 */
	Timer _eventTimer;

	/**
	 * A timer that is used to update the screen after key presses are sent to
	 * the simulator.
	 */
	Timer _updateScreenTimer;

	JLabel _screen;
	JLabel _message;

	/**
	 * Create an instance.
	 */
	public RemoteControlContents(Container frame, IDE ide) {
		super(frame, ide);

		// The connect thread blocks in accept, so it is started rather than run inline.
		new ConnectThread().start();

		_queue = new Vector();

		// Create the event delivery timer and the screen updating timer.
		_eventTimerListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				eventTimerFired();
			}
		};

		_eventTimer = new Timer(250, _eventTimerListener);
		_eventTimer.setRepeats(false);

		_updateScreenTimerListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateScreenTimerFired();
			}
		};
		_updateScreenTimer = new Timer(500, _updateScreenTimerListener);
		_updateScreenTimer.setRepeats(false);

		// Create the GUI.
		_screen = new JLabel();
		_message = new JLabel(" ");

		_panel.setLayout(new BorderLayout());

		JButton refresh = new JButton("Refresh");
		refresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateScreen();
			}
		});
		Box box = new Box(BoxLayout.Y_AXIS);
		box.add(refresh);
		getPanel().add(box, "North");

		getPanel().add(_screen, "Center");

		getPanel().add(_message, "South");

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateScreen();
			}
		});
	}

	/**
	 * This timer fires a short while after an event is sent to the simulator
	 * and refreshes the screen once the debugger is idle.
	 */
	void updateScreenTimerFired() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_ide.getDebugAPI().executeOnIdle(new OnBreakpointHook() {
					public void onBreakpoint() {
						updateScreen();
					}
				});
			}
		});
	}

	// Fetch the simulator screen and display it; while running, interrupt
	// first and retry at the breakpoint.
	void updateScreen() {
		DebugAPI api = _ide.getDebugAPI();
		// While running, interrupts first and calls itself again at the breakpoint.
		if (!api.isPaused()) {
			synchronized (_queue) {
				_ide.getDebugAPI().interruptAndRunHook(new OnBreakpointHook() {
					public void onBreakpoint() {
						updateScreen();
					}
				});
				return;
			}
		}

		try {
			_message.setText("updating screen ...");
			System.out.println("UPD");

			byte[] frontBuffer = null;

			BaseDebugAPI.IconData buff;
			ImageIcon img;
			boolean changed = false;

			try {
				buff = _ide.getBaseDebugAPI().getScreenBuffer(_debugScreenOut,
						_firstScreenUpdate);
				if (buff == null) {
					// Re-arms the poll only while polls remain, so an idle screen stops polling.
					if (_updateScreenPollsRequired != 0) {
						--_updateScreenPollsRequired;
						_updateScreenTimer.restart();
					}
					// Put breakpoint here to debug the case where no images are
					// captured.
					return;
				}
				// The full buffer is sent once, to the first screen client; after that only the
				// flush is done.
				if (_screenOut != null && _firstScreenUpdate) {
					_firstScreenUpdate = false;
					_debugScreenOut.write(buff.frontBuffer, 0, buff.frontBuffer.length);
				}
				_debugScreenOut.flush();

				img = buff.icon;
				changed = buff.crc != _lastScreenCRC;
				_lastScreenCRC = buff.crc;
				frontBuffer = buff.frontBuffer;
			} catch (IOException th) {
				unwind();
				return;
			} catch (IDEError idee) {
				img = null;
			}

			// Launch the simulator.
			if (!_launchedSimulator) {
				// Set before exec so a failed launch is not retried on the next update.
				_launchedSimulator = true;
				String cmd = net.rim.ide.Util.expandVariables(_ide.getProperties().getStringProperty(
						"SimulatorProxyCommand"));
				cmd = Util.subst(cmd,
						HWID.getHandheldName(_ide.getDebugAPI().getHWID()));
				System.out.println(cmd);

				try {
					Runtime.getRuntime().exec(cmd);

				} catch (IOException ioe) {

					_message.setText("Error launching simulator");
				}
			}

			if (img != null) {
				_screen.setIcon(img);
			} else {
				// An IDEError leaves img null and shows this text instead.
				_screen.setText(Resources.get("RemoteControlNotSupported"));
			}
			// Each successful update re-arms the timer, so the screen keeps refreshing every 500
			// ms.
			_updateScreenTimer.restart();
		} finally {
			_message.setText(" ");
		}
	}

	int _lastScreenCRC;

	// This is the output stream to which the simulator screen is written.
	BaseDebugAPI.ByteSink _debugScreenOut = new BaseDebugAPI.ByteSink() {
		public void write(byte[] buffer, int offset, int len)
				throws IOException {
			// Frames are silently dropped until a screen client has connected.
			if (_screenOut == null)
				return;
			// Frame header is big-endian length then offset; len 300 is written as 00 00 01 2C.
			_screenOut.write((len >> 24) & 0xFF);
			_screenOut.write((len >> 16) & 0xFF);
			_screenOut.write((len >> 8) & 0xFF);
			_screenOut.write((len >> 0) & 0xFF);
			_screenOut.write((offset >> 24) & 0xFF);
			_screenOut.write((offset >> 16) & 0xFF);
			_screenOut.write((offset >> 8) & 0xFF);
			_screenOut.write((offset >> 0) & 0xFF);
			_screenOut.write(buffer, offset, len);
		}

		public void flush() throws IOException {
			if (_screenOut == null)
				return;
			// Data is buffered, so nothing reaches the socket until this flush.
			_screenOut.flush();
		}
	};

	// Move the input focus to the screen label.
	void grabFocus() {
		_screen.requestFocus();
	}

	// Refresh the screen if the debugger is paused.
	void updateContents() throws IDEError {

		if (_ide.getDebugAPI().isPaused())
			updateScreen();
	}

	boolean _launchedSimulator;

	ActionListener _eventTimerListener;

	ActionListener _updateScreenTimerListener;

	/**
	 * The actual event queue structure, which queues down all pending events
	 * for later delivery. The event queue is flushed when the queueing timer
	 * fires.
	 */
	Vector _queue;

}
