/*
 * Holds the latest status fields, where -1, empty text or false mean no value yet, plus four frame
 * slots created once in the constructor so every slot exists from the start. reset restores those
 * defaults and resets each slot, and the slots keep their pixel arrays.
 */
package com.rennezo.actionrcu;

public class RecordingStatus
{
	public int state = -1;
	public int mode = -1;
	public int displayValue = -1;
	public long durationSeconds = -1;
	public long progressMax = -1;
	public String recordingName = "";
	public String engineName = "";
	public long freeSpaceMb = -1;
	public short liveTarget = -1;
	public boolean webcamActive = false;
	public boolean micActive = false;
	public int maxValue = 0;
	public boolean enabled = true;
	public int webcamCount = 0;
	public FrameSlot[] frames = new FrameSlot[4];

	RecordingStatus()
	{
		for (int i = 0; i < frames.length; ++i)
			frames[i] = new FrameSlot();
	}

	public void reset()
	{
		state = -1;
		mode = -1;
		displayValue = -1;
		durationSeconds = -1;
		progressMax = -1;
		recordingName = "";
		engineName = "";
		freeSpaceMb = -1;
		liveTarget = -1;
		webcamActive = false;
		micActive = false;
		maxValue = 0;
		enabled = true;
		webcamCount = 0;
		for (int i = 0; i < frames.length; ++i)
			frames[i].reset();
	}
}
