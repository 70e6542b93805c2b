/*
 * Shows an audio spectrum for a media session as columns of dots with falling peak markers, on a
 * translucent surface drawn above other views. A Visualizer capture callback turns each FFT frame
 * into 36 magnitudes in mBytes, and a background DrawThread redraws from them about every 100 ms,
 * so the two threads share mBytes without a lock. The same magnitudes also drive an ambient LED
 * color through mCarManager when two system settings enable it. surfaceCreated computes the
 * geometry, attaches the Visualizer for the stored session and starts the thread; setSessionId
 * reattaches only while the surface exists; surfaceDestroyed stops the thread and releases the
 * Visualizer.
 */
package com.music;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.media.audiofx.Visualizer;
import android.microntek.CarManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.raltania.music.R;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeSet;

public class VisualizerView extends SurfaceView implements SurfaceHolder.Callback
{
	/*
	 声音计数
	 */
	private int mSpectrumNum = 36;
	/*
	 声音数组
	 */
	private byte[] mBytes = new byte[mSpectrumNum];
	/*
	 声音数组
	 */
	private byte[] mByteOld = new byte[mSpectrumNum];

	/**
	 * Per-column fall speed of the peak marker; it grows by one each frame, so the marker falls
	 * faster over time.
	 */
	private byte[] mStep = new byte[mSpectrumNum];

	private DrawThread drawThread;

	/**
	 * True between surfaceCreated and surfaceDestroyed; setSessionId attaches a Visualizer only
	 * while it is true.
	 */
	private boolean surface = false;
	
	private boolean mVolMute = false;

	/**
	 * Lock that keeps setVisualizer calls from interleaving release and creation.
	 */
	private final String synV = "synV";

	private Context mContext;
	private SurfaceHolder holder;
	private String TAG = "MusicVisualizer";
	private Visualizer mVisualizer = null;
 	private int sessionId = 0;
	/**
	 * Set in surfaceCreated: w is the column width, h the vertical spacing between dots, bottom
	 * the baseline y of the lowest dot.
	 */
	private int w, h, bottom;
	private Paint mForePaint = new Paint();
	
	/**
	 * True once a color has been sent, so the LED-off command is sent only once when the sound
	 * drops to zero.
	 */
	private boolean 			hasColor = false;

	private CarManager mCarManager;
	
	/**
	 * Keys read from system settings by getInt; the LED feature runs only when switch is 1 and
	 * mode is 3.
	 */
	private static final String KEY_MODESTATE = "key_modeState";
	private static final String KEY_SWITCHSTATE = "key_switchState";


	public VisualizerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mContext = context;
		mCarManager = new CarManager();
		setZOrderOnTop(true);
		holder = getHolder();
		holder.setFormat(PixelFormat.TRANSLUCENT);
		holder.addCallback(this);
		mBytes = new byte[mSpectrumNum];
		mByteOld = new byte[mSpectrumNum];
		mStep = new byte[mSpectrumNum];
	}

	public VisualizerView(Context context)
	{
		this(context, null);
		mContext = context;
	}

	public VisualizerView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
		mContext = context;
	}
	
	TypedValue spectrumColor = new TypedValue();
	Resources.Theme 	theme;
	/**
	 * Draw Spectrum
	 * 
	 * @param canvas
	 * @param slice
	 * @param amplitudeOld
	 * @param amplitude
	 */
	protected void drawSpectrum(Canvas canvas, int slice, int amplitudeOld, int amplitude)
	{
		theme = mContext.getTheme();
		theme.resolveAttribute(R.attr.playMusicInterfaceSpectrumColor, spectrumColor, true);

		// Columns are w + 2 px apart and x is the middle of each; with w = 8, column 3 has x = 3 *
		// 10 + 4 = 34.
		int x = slice * (w + 2) + (w + 1) / 2;
		int y;
		mForePaint.setColor(mContext.getResources().getColor(spectrumColor.resourceId, theme));
		mForePaint.setAlpha(80);
		// Dot i sits (h + 1) * i px above bottom, so amplitude dots are drawn from the bottom up.
		for (int i = 0; i < amplitude; i++)
		{
			y = bottom - (h + 1) * (i);
			canvas.drawCircle(x, y, 2, mForePaint);
		}

		// The peak marker is drawn fully opaque at its old height only while it is above the
		// current top.
		if (amplitudeOld > amplitude)
		{
			y = bottom - (h + 1) * (amplitudeOld - 1);
			mForePaint.setColor(mContext.getResources().getColor(spectrumColor.resourceId, theme));
			mForePaint.setAlpha(255);
			canvas.drawCircle(x, y, 2, mForePaint);
		}
	}

	/**
	 * 音频波长改变的时候调用的方法，这里讲波长导入画布重新画出来
	 */
	private Visualizer.OnDataCaptureListener listener = new Visualizer.OnDataCaptureListener()
	{

		@Override
		public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate)
		{
		}

		@Override
		public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate)
		{
			updateVisualizer(fft);
		}

	};
	
	private void updateVisualizer(byte[] fft)
	{
		if (mVolMute)
		{
			for (int i = 0; i < mSpectrumNum; i++)
			{
				mBytes[i] = 0;
			}
		}
		else
		{
			// Column 0 takes abs(fft[1]) and columns 1 to 35 take the magnitude of the pairs
			// fft[2], fft[3] through fft[70], fft[71], each scaled by 2/3. The largest magnitude,
			// hypot(128, 128) * 2 / 3, is about 120, so the byte cast stays positive.
			mBytes[0] = (byte) (Math.abs(fft[1]) * 2 / 3);
			int j = 1;
			for (int i = 2; i < mSpectrumNum * 2; i += 2, j++)
			{
				mBytes[j] = (byte) (Math.hypot(fft[i], fft[i + 1]) * 2 / 3);
			}
		}

		// The comparator sorts descending and never returns 0, so equal values are all kept and
		// the set holds all 36 entries.
		TreeSet<Integer> treeSet = new TreeSet<Integer>(new Comparator<Integer>()
		{
			@Override
			public int compare(Integer obj1, Integer obj2)
			{
				int result = obj2.compareTo(obj1);
				return result == 0 ? 1 : result; //不比较其他采样，避免大小相同的采样被屏蔽导致个数减小
			}
		});
		
		for (int i1 : mBytes)
			treeSet.add(i1 & 0xFF);

		Iterator<Integer> it = treeSet.iterator();
		int count = 0;
		// count is the sum of the 18 largest column values.
		int len = mBytes.length/2;
		for (int j1 = 0; j1 < len; ++j1)
		{
			count += it.next();
		}
		if (getInt(KEY_SWITCHSTATE) == 1)
		{
			if (getInt(KEY_MODESTATE) == 3)
			{
				if (count != 0)
				{	
					hasColor = true;
					// val is the average of those 18 values, since 2 * count / 36 equals count /
					// 18.
					int val = (2*count)/mBytes.length;
					setRandomColor(val);
				}
				else
				{
					if (hasColor)
	    			{
						setParameters("cfg_amb_led_dynamic=0,0,0");
						hasColor = false;
	    			}
				}
				
			}
		}
	}
	
	private void setRandomColor(int flag)
	{
		Random rand = new Random();
		int red = 0;
		int green = 0;
		int blue = 0;
		// Two random hex digits per channel give each channel a value from 0 to 255.
		for (int i=0;i<2;i++)
		{
			red = (red*16)+rand.nextInt(16);
			green = (green*16)+rand.nextInt(16);
			blue = (blue*16)+rand.nextInt(16);
		}
		float brightness = 0;
		// For example, red 200 with val 25 falls in the 0.6 band and is sent as 120.
		if (flag >= 30){
			brightness = 1.0f;
		}else if(flag >= 20){
			brightness = 0.6f;
		}else
		{
			brightness = 0.3f;
		}

		red = (int) (red*brightness);
		green = (int) (green*brightness);
		blue = (int) (blue*brightness);

		String cfg = "cfg_amb_led_dynamic="+red+","+green+","+blue;
		setParameters(cfg);
	}
	
	private void setParameters(String cfg)
	{
		mCarManager.setParameters(cfg);
		Log.d(TAG, "sendInfo------->" + cfg);
	}

	private void setVisualizer(int s)
	{
		synchronized (synV)
		{
			// The old Visualizer is disabled, given 100 ms, then released, and both byte arrays
			// are cleared so no stale columns remain after a switch.
			if (mVisualizer != null)
			{
				mVisualizer.setEnabled(false);
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				mVisualizer.release();
				mVisualizer = null;
				for (int i = 0; i < mSpectrumNum; i++)
				{
					mBytes[i] = 0;
					mByteOld[i] = 0;
				}
			}
			// A session id of 0 or less only releases; surfaceDestroyed relies on this by passing
			// 0.
			if (s > 0)
			{
				mVisualizer = new Visualizer(s);
				mVisualizer.setEnabled(false);
				// Uses the smallest capture size and half the maximum capture rate, and asks for
				// FFT data only, not the waveform.
				mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0]);
				mVisualizer.setDataCaptureListener(listener, Visualizer.getMaxCaptureRate()/2, false, true);
				mVisualizer.setEnabled(true);
			}
		}
	}

	public void setSessionId(int Id)
	{
		sessionId = Id;
		// Without a surface the id is only stored, and surfaceCreated applies it.
		if (surface)
			setVisualizer(Id);

	}

	public void setMute(boolean mode)
	{
		// Takes effect at the next capture: all columns become 0, and with the LED feature on, the
		// off command is sent.
		mVolMute = mode;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	class DrawThread extends Thread
	{
		private SurfaceHolder holder;

		public boolean isRun;

		public DrawThread(SurfaceHolder holder)
		{
			this.holder = holder;
			isRun = true;
		}

		public void run()
		{
			while (isRun)
			{
				Canvas canvas = null;
				try
				{
					synchronized (holder)
					{
						canvas = holder.lockCanvas();
						if (canvas != null)
						{
							// Each frame starts from a fully transparent surface, so only the
							// current columns and markers are visible.
							canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
							if (mVisualizer != null)
							{
								for (int i = 0; i < mSpectrumNum; i++)
								{
									byte temp = mBytes[i];
									// Halving and capping at 27 keeps each column within the 27
									// dot rows that surfaceCreated sizes h for; for example, 120
									// becomes 60 and then 27.
									temp = (byte) (temp >> 1);//衰减控制
									if (temp > 27)
										temp = 27;
									// The peak falls by mStep, which then grows: starting at 20 it
									// shows 20, 19, 17, 14 and so on until it reaches the current
									// value, where it snaps to it and mStep resets.
									mByteOld[i] -= mStep[i];
									mStep[i]++;
									if (mByteOld[i] <= temp)
									{
										mStep[i] = 0;
										mByteOld[i] = temp;
									}
									drawSpectrum(canvas, i, mByteOld[i], temp);
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					// The canvas is posted even when drawing threw, so the surface is not left
					// locked.
					if (canvas != null)
						holder.unlockCanvasAndPost(canvas);
				}

				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}

	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		surface = true;
		setVisualizer(sessionId);
		// For a 360 x 280 view: w = 360 / 36 - 2 = 8, h = 270 / 27 - 1 = 9 and bottom = 270.
		w = (getWidth() / mSpectrumNum) - 2;	//宽度
		h = ((getHeight()-10) / 27) - 1;	//横线高度
		bottom = getHeight() - 10;
		mForePaint.setAntiAlias(false);
		mForePaint.setColor(Color.rgb(16, 138, 171));	//顶线颜色
		mForePaint.setAlpha(200);
		mForePaint.setStrokeWidth(w);	//线宽度

		drawThread = new DrawThread(this.holder);
		drawThread.start();
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Asks the thread to stop and releases the visualizer; surfaceCreated sets it up again.
		// The thread finishes its current frame and sleep and is not joined.
		drawThread.isRun = false;
		surface = false;
		setVisualizer(0);
	}
	
	private int getInt(final String key) {
		int val = 0;
		try {
			final ContentResolver resolver = mContext.getContentResolver();
			// Returns 0 when the setting is missing or cannot be read, which leaves the LED
			// feature off.
			val = Settings.System.getInt(resolver, key, val);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return val;
	}
}
