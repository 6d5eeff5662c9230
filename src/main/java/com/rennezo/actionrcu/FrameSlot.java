package com.rennezo.actionrcu;

public class FrameSlot
{
	public int type = 0;
	public int id = -1;
	public int width = 0;
	public int height = 0;
	public int pitch = 0;
	public byte[] header = null;
	public byte[] pixels = null;

	/**
	 * Clears the frame geometry only; header and pixels keep their arrays for reuse.
	 */
	void reset()
	{
		type = 0;
		id = -1;
		width = 0;
		height = 0;
		pitch = 0;
	}
}
