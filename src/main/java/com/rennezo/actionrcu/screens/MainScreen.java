/*
 * Drives the main recording screen from status updates. showStatus takes a RecordingStatus and
 * sets the info boxes, a three-digit readout with an arc pointer, the idle, recording or paused
 * look, the record or streaming button row, up to two webcam previews and the duration bar.
 * Pointer angles go through setAngle to the AngleAnimator started in the constructor, and
 * pointerRotator holds a Runnable that sets pointerImage's rotation. createView must run, via
 * attach, before onShow or showStatus, since every view field starts null. Button clicks send key
 * codes through the DiscoveryClient singleton.
 */
package com.rennezo.actionrcu.screens;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennezo.actionrcu.DiscoveryClient;
import com.rennezo.actionrcu.R;
import com.rennezo.actionrcu.RecordingStatus;

import java.nio.ByteBuffer;

public class MainScreen extends Screen implements View.OnClickListener
{
	ImageView pointerImage = null;
	LinearLayout streamingButtons = null;
	LinearLayout recordButtons = null;
	Button recordButton = null;
	Button pauseButton = null;
	Button streamButton = null;
	TextView recordingName = null;
	TextView engineValue = null;
	TextView hddValue = null;
	TextView recDuration = null;
	TextView deviceIdText = null;
	ImageView liveValue = null;
	ImageView[] webcamImages = new ImageView[2];
	ImageView micIcon = null;
	ImageView webcamIndicator = null;
	ProgressBar durationBar = null;
	TextView engineLabel = null;
	TextView hddLabel = null;
	TextView liveLabel = null;
	/**
	 * Selects the _rec digit drawables, and lets showRecording apply its restyling only once per
	 * entry into recording.
	 */
	boolean recording = false;
	boolean streaming = false;
	ImageView background = null;
	ImageView digit1 = null;
	ImageView digit2 = null;
	ImageView digit3 = null;
	/**
	 * Top of the arc scale, copied from the last status; zero stops showValue from moving the
	 * pointer.
	 */
	int maxValue = 0;
	/**
	 * Last value passed to showValue, so an unchanged value does not retarget the animator.
	 */
	int lastValue = 0;
	/**
	 * Last status mode; 3 selects the streaming button row.
	 */
	int mode = 1;
	Bitmap[] previewBitmaps = new Bitmap[2];

	/**
	 * The arc covers 270 degrees centred on zero, so startAngle is -135 and the top of the scale
	 * is +135.
	 */
	private static final float sweepAngle = 270.0f;
	private final float startAngle = -sweepAngle / 2;

	final PointerRotator pointerRotator = new PointerRotator(this);
	private final AngleAnimator arcAnimator = new AngleAnimator(this);

	/**
	 * Longer display side in pixels, set in createView and used to scale the icons and previews.
	 */
	float screenWidth = 1.0f;
	/**
	 * Natural width of the engine info box, measured in onShow; previews are scaled to it, and
	 * zero skips that scaling.
	 */
	int measuredWidth = 0;

	public MainScreen()
	{
		arcAnimator.startAnimating();
	}

	/**
	 * Picks the drawable for one decimal digit, using the red _rec variant while recording. Any
	 * value outside 0 to 9, such as a negative remainder or a hundreds part of 10 or more, falls
	 * back to the zero image.
	 */
	private Drawable digitDrawable(int digit)
	{
		Drawable result = null;
		switch (digit)
		{
		case 0:
			result = activity.getResources().getDrawable(
					(recording ? R.drawable.arc_digit_0_rec : R.drawable.arc_digit_0));
			break;
		case 1:
			result = activity.getResources().getDrawable((recording ? R.drawable.arc_digit_1_rec : R.drawable.arc_digit_1));
			break;
		case 2:
			result = activity.getResources().getDrawable((recording ? R.drawable.arc_digit_2_rec : R.drawable.arc_digit_2));
			break;
		case 3:
			result = activity.getResources().getDrawable((recording ? R.drawable.arc_digit_3_rec : R.drawable.arc_digit_3));
			break;
		case 4:
			result = activity.getResources().getDrawable((recording ? R.drawable.arc_digit_4_rec : R.drawable.arc_digit_4));
			break;
		case 5:
			result = activity.getResources().getDrawable((recording ? R.drawable.arc_digit_5_rec : R.drawable.arc_digit_5));
			break;
		case 6:
			result = activity.getResources().getDrawable((recording ? R.drawable.arc_digit_6_rec : R.drawable.arc_digit_6));
			break;
		case 7:
			result = activity.getResources().getDrawable((recording ? R.drawable.arc_digit_7_rec : R.drawable.arc_digit_7));
			break;
		case 8:
			result = activity.getResources().getDrawable((recording ? R.drawable.arc_digit_8_rec : R.drawable.arc_digit_8));
			break;
		case 9:
			result = activity.getResources().getDrawable((recording ? R.drawable.arc_digit_9_rec : R.drawable.arc_digit_9));
			break;
		default:
			result = activity.getResources().getDrawable(
					(recording ? R.drawable.arc_digit_0_rec : R.drawable.arc_digit_0));
			break;
		}
		return result;
	}

	private void setAngle(float target)
	{
		arcAnimator.setTarget(target);
	}

	/**
	 * Shows exactly one of the two rows: the record row when not streaming, the streaming row
	 * otherwise.
	 */
	private void setStreamingButtons(boolean streaming)
	{
		this.streaming = streaming;
		if (!this.streaming)
		{
			recordButtons.setVisibility(View.VISIBLE);
			streamingButtons.setVisibility(View.GONE);
		}
		else
		{
			recordButtons.setVisibility(View.GONE);
			streamingButtons.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Draws value as three digits and, when a scale is known, turns it into a pointer angle. For
	 * 347 the steps give ones 7, tens (47 - 7) / 10 = 4 and hundreds 3. With maxValue 200 and
	 * value 50 the angle is 50 / 200 * 270 - 135 = -67.5. Values above maxValue are capped to the
	 * end of the arc.
	 */
	private void showValue(int value)
	{
		int ones = value % 10;
		int tens = (value % 100 - ones) / 10;
		int hundreds = value / 100;
		digit1.setImageDrawable(digitDrawable(hundreds));
		digit2.setImageDrawable(digitDrawable(tens));
		digit3.setImageDrawable(digitDrawable(ones));
		if (maxValue > 0 && lastValue != value)
		{
			int capped = value;
			if (capped > maxValue)
				capped = maxValue;
			float a = ((float) capped) / ((float) maxValue) * sweepAngle + startAngle;
			setAngle(a);
		}
		// Stored even when no angle was set, so the next call with the same value skips the
		// animator.
		lastValue = value;
	}

	/**
	 * Applies the red recording look only on the transition from not recording. That transition
	 * also clears maxValue and lastValue, so the readout shows 000 until the next status sets them
	 * again. recording is set before showValue so the digits use the _rec drawables.
	 */
	private void showRecording()
	{
		if (!recording)
		{
			maxValue = 0;
			lastValue = 0;
			recording = true;
			recordButton.setText("Pause");
			pauseButton.setEnabled(true);
			background.setBackground(activity.getResources().getDrawable(R.drawable.arc_recording_background));
			pointerImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.arc_clock_pointer_recording));
			engineValue.setBackground(activity.getResources().getDrawable(R.drawable.arc_info_box_recording));
			hddValue.setBackground(activity.getResources().getDrawable(R.drawable.arc_info_box_recording));
			liveValue.setBackground(activity.getResources().getDrawable(R.drawable.arc_info_box_recording));
			streamButton.setText(activity.getResources().getString(R.string.stop_streaming));
			recDuration.setVisibility(View.VISIBLE);
			engineLabel.setTextColor(activity.getResources().getColor(R.color.aRcu_red));
			hddLabel.setTextColor(activity.getResources().getColor(R.color.aRcu_red));
			liveLabel.setTextColor(activity.getResources().getColor(R.color.aRcu_red));
			recordingName.setVisibility(View.VISIBLE);
		}
		showValue(lastValue);
	}

	/**
	 * recording is cleared before the digits are redrawn so they switch back to the normal
	 * drawables; redrawing lastValue leaves the pointer where it is.
	 */
	private void showPaused()
	{
		recording = false;
		recordButton.setText("Resume");
		pauseButton.setEnabled(true);
		showValue(lastValue);
		background.setBackground(activity.getResources().getDrawable(R.drawable.arc_background));
		pointerImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.arc_clock_pointer));
		engineValue.setBackground(activity.getResources().getDrawable(R.drawable.arc_info_box));
		hddValue.setBackground(activity.getResources().getDrawable(R.drawable.arc_info_box));
		liveValue.setBackground(activity.getResources().getDrawable(R.drawable.arc_info_box));
		recDuration.setVisibility(View.VISIBLE);
		engineLabel.setTextColor(activity.getResources().getColor(R.color.aRcu_blue));
		hddLabel.setTextColor(activity.getResources().getColor(R.color.aRcu_blue));
		liveLabel.setTextColor(activity.getResources().getColor(R.color.aRcu_blue));
		recordingName.setVisibility(View.VISIBLE);
	}

	/**
	 * Resets to the idle look and hides the duration text; it re-enables the record button, which
	 * showStatus may disable again right after.
	 */
	private void showIdle()
	{
		recordButton.setText("Record");
		recordButton.setEnabled(true);
		pauseButton.setEnabled(false);
		recording = false;
		showValue(lastValue);
		background.setBackground(activity.getResources().getDrawable(R.drawable.arc_background));
		pointerImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.arc_clock_pointer));
		engineValue.setBackground(activity.getResources().getDrawable(R.drawable.arc_info_box));
		hddValue.setBackground(activity.getResources().getDrawable(R.drawable.arc_info_box));
		liveValue.setBackground(activity.getResources().getDrawable(R.drawable.arc_info_box));
		streamButton.setText(activity.getResources().getString(R.string.start_streaming));
		recDuration.setVisibility(View.GONE);
		engineLabel.setTextColor(activity.getResources().getColor(R.color.aRcu_blue));
		hddLabel.setTextColor(activity.getResources().getColor(R.color.aRcu_blue));
		liveLabel.setTextColor(activity.getResources().getColor(R.color.aRcu_blue));
	}

	/**
	 * Clears the scale and measures the engine box with an unspecified size to get its natural
	 * width. It then redraws the button row and the idle or recording look from the flags kept
	 * while the screen was hidden.
	 */
	@Override
	void onShow()
	{
		maxValue = 0;
		lastValue = 0;
		engineValue.measure(0, 0);
		measuredWidth = engineValue.getMeasuredWidth();
		showValue(0);
		setStreamingButtons(streaming);
		view.setVisibility(View.VISIBLE);
		recordButton.setEnabled(true);

		if (!recording)
		{
			showIdle();
		}
		else
		{
			showRecording();
		}
	}

	/**
	 * Applies one status update to every widget; the order matters where later steps override
	 * earlier ones.
	 */
	public void showStatus(RecordingStatus status)
	{
		// Free space goes from MB to GB with one decimal, so 2560 MB shows as 2.5 GB; under 1024
		// MB the text turns red.
		hddValue.setText(String.format("%.1f GB", (float) status.freeSpaceMb / 1024.0f));
		if (status.freeSpaceMb < 1024)
			hddValue.setTextColor(activity.getResources().getColor(R.color.aRcu_red));
		else
			hddValue.setTextColor(activity.getResources().getColor(R.color.aRcu_text_default));
		engineValue.setText(status.engineName);
		recordingName.setText(status.recordingName);

		// maxValue is set before showValue so the pointer angle uses the new scale.
		maxValue = status.maxValue;
		showValue(status.displayValue);

		mode = status.mode;

		// State 0 is drawn as idle, 1 as recording and 2 as paused; any other state leaves the
		// current look as it is.
		switch (status.state)
		{
		case 0:
			showIdle();
			break;
		case 1:
			showRecording();
			break;
		case 2:
			showPaused();
			break;
		default:
			break;
		}
		// Runs after the state switch because showIdle re-enables the record button; an empty
		// engine name keeps it disabled.
		if (status.engineName.length() == 0)
		{
			recordButton.setEnabled(false);
		}
		if (status.webcamCount > 0 && status.frames != null)
		{
			// Never more previews than the status reports, the frame slots hold, or this screen
			// has bitmaps and image views for, which here is two.
			int previewCount = Math.min(status.webcamCount,
					Math.min(status.frames.length, Math.min(previewBitmaps.length, webcamImages.length)));
			for (int webcamIdx = 0; webcamIdx < previewCount; ++webcamIdx)
			{
				// Only frames with a positive size whose pixel buffer holds at least two bytes per
				// pixel, the RGB_565 layout, are drawn. The product is taken in long so large
				// sizes cannot overflow int.
				if (status.frames[webcamIdx] != null
						&& status.frames[webcamIdx].pixels != null
						&& status.frames[webcamIdx].width > 0
						&& status.frames[webcamIdx].height > 0
						&& (long) status.frames[webcamIdx].width * (long) status.frames[webcamIdx].height * 2L
								<= (long) status.frames[webcamIdx].pixels.length)
				{

					// The bitmap is reused across updates and only recreated when the frame size
					// changes.
					if (previewBitmaps[webcamIdx] == null
							|| previewBitmaps[webcamIdx].getWidth() != status.frames[webcamIdx].width
							|| previewBitmaps[webcamIdx].getHeight() != status.frames[webcamIdx].height)
					{
						previewBitmaps[webcamIdx] = Bitmap.createBitmap(
								status.frames[webcamIdx].width,
								status.frames[webcamIdx].height,
								Bitmap.Config.RGB_565);
					}
					previewBitmaps[webcamIdx].copyPixelsFromBuffer(ByteBuffer.wrap(status.frames[webcamIdx].pixels));
					webcamImages[webcamIdx].setImageBitmap(previewBitmaps[webcamIdx]);
					if (measuredWidth != 0)
					{
						// Scales the preview so its width equals the engine box width and keeps
						// the aspect ratio: a 320x240 frame with measuredWidth 256 gives s = 0.8
						// and 256x192.
						float s = (float) measuredWidth / (float) status.frames[webcamIdx].width;
						webcamImages[webcamIdx].getLayoutParams().width = (int) (status.frames[webcamIdx].width * s);
						webcamImages[webcamIdx].getLayoutParams().height = (int) (status.frames[webcamIdx].height * s);
					}
				}
			}
		}
		// Mode 3 shows the streaming row and picks the live icon from liveTarget, and unlisted
		// targets clear the icon. Any other mode shows the record row and the live-off icon.
		if (mode == 3)
		{
			setStreamingButtons(true);
			switch (status.liveTarget)
			{
			case 0:
				liveValue.setImageDrawable(activity.getResources().getDrawable(R.drawable.arc_info_box_live_off));
				break;
			case 2:
				liveValue.setImageDrawable(activity.getResources().getDrawable(R.drawable.arc_info_box_live_on));
				break;
			case 10:
				liveValue.setImageDrawable(activity.getResources().getDrawable(R.drawable.arc_info_box_live_aliez));
				break;
			case 11:
				liveValue.setImageDrawable(activity.getResources().getDrawable(R.drawable.arc_info_box_live_livestream));
				break;
			case 12:
				liveValue.setImageDrawable(activity.getResources().getDrawable(R.drawable.arc_info_box_live_twitch));
				break;
			case 13:
				liveValue.setImageDrawable(activity.getResources().getDrawable(R.drawable.arc_info_box_live_ustream));
				break;
			case 14:
				liveValue.setImageDrawable(activity.getResources().getDrawable(R.drawable.arc_info_box_live_youtube));
				break;
			case 15:
				liveValue.setImageDrawable(activity.getResources().getDrawable(R.drawable.arc_info_box_live_hitbox));
				break;
			default:
				liveValue.setImageDrawable(null);
				break;
			}
		}
		else
		{
			setStreamingButtons(false);
			liveValue.setImageDrawable(activity.getResources().getDrawable(R.drawable.arc_info_box_live_off));
		}

		// Splits the seconds into hours, minutes and seconds, so 3725 becomes 01:02:05.
		long hour = status.durationSeconds / 3600;
		long min = (status.durationSeconds % 3600) / 60;
		long sec = (status.durationSeconds % 60);
		recDuration.setText(String.format("%02d:%02d:%02d", hour, min, sec));
		// The second preview shows only when at least two webcams are reported.
		webcamImages[0].setVisibility((status.webcamActive && status.webcamCount >= 1) ? View.VISIBLE : View.GONE);
		webcamImages[1].setVisibility((status.webcamActive && status.webcamCount >= 2) ? View.VISIBLE : View.GONE);
		micIcon.setVisibility((status.micActive) ? View.VISIBLE : View.GONE);
		webcamIndicator.setVisibility((status.webcamActive) ? View.VISIBLE : View.GONE);
		// The bar shows only with a known maximum and outside the idle state; both values are
		// narrowed to int.
		if (status.progressMax > 0 && status.state != 0)
		{
			durationBar.setVisibility(View.VISIBLE);
			durationBar.setMax((int) status.progressMax);
			durationBar.setProgress((int) status.durationSeconds);
		}
		else
		{
			durationBar.setVisibility(View.GONE);
		}
	}

	/**
	 * The record button sends key 2 while recording and 1 otherwise. The pause button always sends
	 * 3, and the stream button sends 3 while recording and 1 otherwise.
	 */
	@Override
	public void onClick(View button)
	{
		if (button.getId() == recordButton.getId())
		{
			if (recording)
				DiscoveryClient.getInstance().sendKey(2);
			else
				DiscoveryClient.getInstance().sendKey(1);
		}
		else if (button.getId() == pauseButton.getId())
		{
			DiscoveryClient.getInstance().sendKey(3);
		}
		else if (button.getId() == streamButton.getId())
		{
			if (recording)
				DiscoveryClient.getInstance().sendKey(3);
			else
				DiscoveryClient.getInstance().sendKey(1);
		}
	}

	/**
	 * Inflates the layout into the container hidden, so it appears only through onShow. It then
	 * looks up each widget through the activity and wires the three buttons to onClick.
	 */
	@Override
	public void createView()
	{
		view = activity.getLayoutInflater().inflate(R.layout.screen_main, null);
		container.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		view.setVisibility(View.GONE);

		pointerImage = (ImageView) activity.findViewById(R.id.imageView_hud_pointer);
		recordButton = (Button) activity.findViewById(R.id.button_cmd1);
		pauseButton = (Button) activity.findViewById(R.id.button_cmd2);
		streamButton = (Button) activity.findViewById(R.id.button_cmdStreaming);
		recDuration = (TextView) activity.findViewById(R.id.textView_recDuration);
		recordingName = (TextView) activity.findViewById(R.id.textView_recName);
		engineValue = (TextView) activity.findViewById(R.id.textView_engine_value);
		hddValue = (TextView) activity.findViewById(R.id.textView_hdd_value);
		liveValue = (ImageView) activity.findViewById(R.id.imageView_live_value);
		deviceIdText = (TextView) activity.findViewById(R.id.textView_deviceId);
		engineLabel = (TextView) activity.findViewById(R.id.textView_engine_label);
		hddLabel = (TextView) activity.findViewById(R.id.textView_hdd_label);
		liveLabel = (TextView) activity.findViewById(R.id.textView_live_label);
		webcamImages[0] = (ImageView) activity.findViewById(R.id.imageView_webcam1);
		webcamImages[1] = (ImageView) activity.findViewById(R.id.imageView_webcam2);
		micIcon = (ImageView) activity.findViewById(R.id.imageView_mic);
		webcamIndicator = (ImageView) activity.findViewById(R.id.imageView_webcam_indicator);
		durationBar = (ProgressBar) activity.findViewById(R.id.progressBar_duration);

		background = (ImageView) activity.findViewById(R.id.imageView_background);
		digit1 = (ImageView) activity.findViewById(R.id.imageView_digit1);
		digit2 = (ImageView) activity.findViewById(R.id.imageView_digit2);
		digit3 = (ImageView) activity.findViewById(R.id.imageView_digit3);

		recordButton.setOnClickListener(this);
		pauseButton.setOnClickListener(this);
		streamButton.setOnClickListener(this);

		recordButtons = (LinearLayout) activity.findViewById(R.id.layout_buttonsRecord);
		streamingButtons = (LinearLayout) activity.findViewById(R.id.layout_buttonsStreaming);
		deviceIdText.setText("id: " + DiscoveryClient.getInstance().getDeviceIdHex());
		pointerImage.setDrawingCacheEnabled(true);
		// The pointer starts at the low end of the arc.
		pointerImage.setRotation(startAngle);
		DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
		// Taking the longer display side keeps the value the same in either orientation.
		screenWidth = displayMetrics.widthPixels > displayMetrics.heightPixels ? displayMetrics.widthPixels : displayMetrics.heightPixels;
		// On displays whose longer side is under 900 px, the mic and webcam icons are drawn at
		// half size.
		if (screenWidth > 0 && screenWidth < 900.f)
		{
			micIcon.setScaleX(0.5f);
			micIcon.setScaleY(0.5f);
			webcamIndicator.setScaleX(0.5f);
			webcamIndicator.setScaleY(0.5f);
		}

		// Default preview size is 128x96 scaled by the longer side over 840, so a 1680 px side
		// gives 256x192.
		float s = screenWidth / 840.f;
		webcamImages[0].getLayoutParams().width = (int) (s * 128);
		webcamImages[0].getLayoutParams().height = (int) (s * 96);

		webcamImages[1].getLayoutParams().width = (int) (s * 128);
		webcamImages[1].getLayoutParams().height = (int) (s * 96);
	}

	@Override
	void onHide()
	{
		view.setVisibility(View.GONE);
	}
}
