/*
 * Reads a big-endian unsigned value of 1, 2 or 4 bytes from buffer at idx; any other size returns
 * 0.
 */
package com.rennezo.actionrcu;

class ByteReader
{
	public static long readUnsigned(byte[] buffer, int idx, int valueSize)
	{
		long result = 0;

		// The masks drop sign extension, so bytes 0x01 0x02 with size 2 give 258.
		switch (valueSize)
		{
		case 1: // byte
			result = buffer[idx] & 0xff;
			break;

		case 2: // int16
			result = ((buffer[idx] << 8) & 0xff00)
					| (buffer[idx + 1] & 0xff);
			break;

		case 4: // int32
			result = ((long) buffer[idx] << 24) & 0xff000000L
					| ((long) buffer[idx + 1] << 16) & 0xff0000L
					| ((long) buffer[idx + 2] << 8) & 0xff00L
					| (buffer[idx + 3]) & 0xffL;
			break;

		default:
			break;
		}
		return result;
	}
};
