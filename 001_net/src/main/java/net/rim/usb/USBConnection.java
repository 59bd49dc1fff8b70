package net.rim.usb;

import java.io.IOException;

/**
 * Abstraction for USB Connection to Desktop.
 */
public class USBConnection {
	// set by native code
	private int _channelPtr;
	private int _eventPtr;
	private boolean channelOpen = false;
	
	/**
	 * Gets the devices attached to a USB Port.
	 *
	 * @return  	Integer array containing the ports that are currently connected
	 */
	public static native int[] getAttachedDevices();
	
	
	/**
	 * Returns true if the connected port is the simulator
	 *
	 * @return  	True if the port is the simulator
	 * 				False if it is an actual BlackBerry device
	 */
	public static native boolean isSimulator(int port);
	
	/** 
	 * Opens a usb channel.
	 * @param appname name of the channel to open
	 * @param appid application id
	 * @param lis listener handed to the authentication thread
	 * @return true if the channel was opened
	 * @throws IOException if the channel is already opened or could not be opened
	 **/
	public boolean openChannel(String appname, int appid, USBConnectionListener lis) throws IOException {
		// One channel per instance: a second open without closeChannel is refused rather than
		// replacing the native handles.
		if (channelOpen)  {
			throw new IOException("Channel Already Opened");
		}
		// The flag takes the native result, so a false return leaves the channel closed and a
		// later openChannel may try again; a thrown IOException also leaves it unchanged.
		channelOpen = openChannelImpl(appname,appid, new AuthThread(this,lis));
		return channelOpen;
	}
	
	private native boolean openChannelImpl(String appname, int appid, Thread at) throws IOException;
	
	/** 
	 * Closes the open usb connection
	 */
	public void closeChannel() {
		// Closing twice, or before opening, does nothing, so closeChannelImpl is only reached
		// while the channel is open.
		if(!channelOpen) return;
		
		closeChannelImpl();
		channelOpen = false;
	}
	
	private native void closeChannelImpl();
	
	/** 
	 * Sends a piece of data to the connected desktop (use getMTU() to get maximum output length)
	 **/
	public void sendPacket(byte[] arr, int offset, int count) throws IOException {
		// Checked here so the native send never runs on an unopened channel; the same rule holds
		// for receivePacket.
		if (!channelOpen) {
	        throw new IOException("Channel not opened");
		}
		
		sendPacketImpl(arr, offset, count);
	}	
	private native void sendPacketImpl(byte[] arr, int offset, int count) throws IOException;
	
	/**
	 * Receives data from the connected source into the given array.
	 */
	public int receivePacket(byte[] arr) throws IOException {
		if (!channelOpen) {
	        throw new IOException("Channel not opened");
		}
		return receivePacketImpl(arr); 
	}
	private native int receivePacketImpl(byte[] arr) throws IOException;
	
	/** 
	 * Returns the maximum receive unit.
	 **/
	public static native int getMRU();
	
	/** 
	 * Returns the maximum transmission unit.
	 **/
	public native int getMTU();
		
	/**
	 * Thread handed to the native layer when the channel is opened.
	 */
	class AuthThread extends Thread { 
		
		/**
		 * Kept so the native run method can reach the connection and listener it was built with.
		 */
		private USBConnection _parent;
		private USBConnectionListener _listener;
		
		public AuthThread(USBConnection parent, USBConnectionListener lis) {
			_listener = lis;
			_parent = parent;
		}
		
		public native void run();
	}

	
}
