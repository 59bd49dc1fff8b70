package net.rim.usb;

/**
 * Told by the native authentication thread of a USBConnection when the device asks for its
 * password; the listener returns the SHA-1 hash of the password the user enters (null to cancel).
 */
public interface USBConnectionListener
{
	/**
	 * Called on the native authentication thread, so a listener that shows a prompt must not
	 * assume it is on the Swing event thread.
	 */
	byte[] getPasswordHash(int attemptsRemain);
}
