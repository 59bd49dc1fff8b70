package net.rim.ide;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * HMAC over SHA-1 with a 64-byte block; it stays primed with the inner key after each doFinal, so
 * messages can follow one another.
 */
public final class HMAC_SHA1
{
	static final int DIGEST_LENGTH = 20;

	private static final byte IPAD = 0x36;
	private static final byte OPAD = 0x5C;
	private static final int BLOCK_SIZE = 64;

	private MessageDigest digest;
	private byte [] innerKey, outerKey;

	// The hmacKey is NOT zeroized.
	HMAC_SHA1(byte [] hmacKey) throws NoSuchAlgorithmException
	{
		// Reject a null key.
		if(hmacKey == null)
		{
			throw new IllegalArgumentException();
		}

		digest = MessageDigest.getInstance("SHA");
		innerKey = new byte[BLOCK_SIZE];
		outerKey = new byte[BLOCK_SIZE];

		// Keys longer than a block are hashed first; the key is then
		// zero-padded to a block and XORed with 0x36 and 0x5C.
		if(hmacKey.length > BLOCK_SIZE)
		{
			// A key longer than 64 bytes is hashed down to 20 bytes.
			hmacKey = digest.digest(hmacKey);
		}

		System.arraycopy(hmacKey, 0, innerKey, 0, hmacKey.length);
		System.arraycopy(hmacKey, 0, outerKey, 0, hmacKey.length);

		for (int i = 0; i < BLOCK_SIZE; i++)
		{
			innerKey[i] ^= IPAD;
			outerKey[i] ^= OPAD;
		}

		// Prime it
		digest.update(innerKey);
	}

	// Ready the HMAC for a new message
	void reset() {
		digest.reset();
		digest.update(innerKey);
	}

	// Update the HMAC with the message data
	void update(byte [] msg)
	{
		update(msg, 0, (msg == null) ? 0 : msg.length);
	}

	// Update the HMAC with the message data
	void update(byte [] msg, int offset, int length)
	{
		if((msg == null) ||
		   (offset < 0) ||
		   (length < 0) ||
		   (offset + length > msg.length))
		{
			throw new IllegalArgumentException();
		}

		digest.update(msg, offset, length);
	}

	// Digest the HMAC into a 20 byte array
	byte [] doFinal()
	{
		// The inner hash is H(innerKey||msg); the result is H(outerKey||inner).
		byte [] inner = digest.digest();

		digest.update(outerKey);
		digest.update(inner);

		byte [] result = digest.digest();

		// Re-primes the digest so the next message needs no reset.
		digest.update(innerKey);
		return result;
	}

	// Digest the HMAC into the destination array
	void doFinalInto(byte [] out, int offset)
	{
		if((out == null) ||
		   (offset < 0) ||
		   (offset + DIGEST_LENGTH > out.length))
		{
			throw new IllegalArgumentException();
		}

		// Always writes exactly 20 bytes at the offset.
		System.arraycopy(doFinal(), 0, out, offset, DIGEST_LENGTH);
	}

	// Returns true if the HMAC of the data so far matches the reference one
	boolean verify(byte [] ref)
	{
		if(ref == null)
		{
			throw new IllegalArgumentException();
		}
		// A ref that is not exactly 20 bytes never matches; either way the HMAC state is used up
		// and re-primed.
		return MessageDigest.isEqual(ref, doFinal());
	}

	// Returns true if the HMAC of the data so far matches the reference one
	boolean verifyAt(byte [] ref, int offset)
	{
		if((ref == null) ||
		   (offset < 0) ||
		   (offset + DIGEST_LENGTH > ref.length))
		{
			throw new IllegalArgumentException();
		}

		byte [] calculated = new byte[DIGEST_LENGTH];
		System.arraycopy(ref, offset, calculated, 0, DIGEST_LENGTH);
		return MessageDigest.isEqual(calculated, doFinal());
	}
}
