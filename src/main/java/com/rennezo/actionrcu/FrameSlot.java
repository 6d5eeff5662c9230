package com.rennezo.actionrcu;

public class FrameSlot
{
	public int slot = 0;
	public int id = -1;
	public int width = 0;
	public int height = 0;
	public int chunkCount = 0;
	public byte[] pendingPixels = null;
	public byte[] pixels = null;

	/**
	 * Clears the frame geometry only; pendingPixels and pixels keep their arrays for reuse.
	 */
	void reset()
	{
		slot = 0;
		id = -1;
		width = 0;
		height = 0;
		chunkCount = 0;
	}
}
