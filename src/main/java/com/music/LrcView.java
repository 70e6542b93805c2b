/*
 * Draws a lyric view: the highlighted line at the vertical center with its previous and next
 * neighbours above and below in a smaller, translucent paint. A caller supplies the parsed lines
 * with setSentenceEntities and moves the highlight with SetIndex, which also broadcasts the
 * current line's text. onSizeChanged stores the view size, whose halves become the drawing center,
 * and onDraw resolves theme colors and paints on every pass. SetIndex does not redraw by itself.
 */
package com.music;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.raltania.music.R;

import java.util.ArrayList;
import java.util.List;

public class LrcView extends TextView {
	private Paint CurrentPaint;
	private Paint NotCurrentPaint;
	private float width;
	private float high;
	private float TextHigh = 22;
	/**
	 * Position of the highlighted line in mSentenceEntities; it may exceed the list, in which case
	 * onDraw paints nothing and SetIndex broadcasts nothing.
	 */
	private int Index = 0;
	private Context mContext;
	private List<LrcProcess.LrcContent> mSentenceEntities = new ArrayList<LrcProcess.LrcContent>();
	public LrcView(Context context) {
		super(context);
		init(context);
	}

	public LrcView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LrcView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void setSentenceEntities(List<LrcProcess.LrcContent> mSentenceEntities)
	{
		// Only the reference is replaced and Index is kept, so an Index past the new list's end
		// leaves the view blank until SetIndex is called again.
		this.mSentenceEntities = mSentenceEntities;
	}

	private void init(Context context)
	{
		setFocusable(true);
		mContext = context;
		CurrentPaint = new Paint();
		CurrentPaint.setAntiAlias(true);
		// Center alignment makes the x coordinate width / 2 the middle of each drawn line.
		CurrentPaint.setTextAlign(Paint.Align.CENTER);

		NotCurrentPaint = new Paint();
		NotCurrentPaint.setAntiAlias(true);
		NotCurrentPaint.setTextAlign(Paint.Align.CENTER);

	}

	// Number of characters drawn for a line, capped at 42
	private int GetLrclinecount(int Index)
	{
		// The result is the end index passed to drawText, so a 50-character line draws only
		// characters 0 to 41.
		int len = mSentenceEntities.get(Index).getLrc().length();

		if (len > 42)
		{
			len = 42;
		}
		return len;
	}
	TypedValue currentColor = new TypedValue();
	TypedValue notCurrentColor = new TypedValue();
	Resources.Theme 	theme;
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (canvas == null)
		{
			return;
		}

		if (mSentenceEntities.size() <= Index)
		{
			return;
		}

		// Colors are resolved from the theme on every draw, so a theme change shows at the next
		// redraw.
		theme = mContext.getTheme();
		theme.resolveAttribute(R.attr.playMusicInterfaceLrcTextColor, notCurrentColor, true);
		theme.resolveAttribute(R.attr.playMusicInterfaceLrcSelTextColor, currentColor, true);


		CurrentPaint.setColor(mContext.getResources().getColor(currentColor.resourceId, theme));
		NotCurrentPaint.setColor(mContext.getResources().getColor(notCurrentColor.resourceId, theme));
		NotCurrentPaint.setAlpha(180);

		CurrentPaint.setTextSize(getTextSize());
		CurrentPaint.setTypeface(Typeface.DEFAULT);

		// Neighbour lines use a text size 4 px smaller than the view's own size in pixels.
		NotCurrentPaint.setTextSize(getTextSize() - 4);
		NotCurrentPaint.setTypeface(Typeface.DEFAULT);

		try
		{
			canvas.drawText(mSentenceEntities.get(Index).getLrc(), 0, GetLrclinecount(Index), width / 2, high / 2, CurrentPaint);

			float tempY = high / 2;
			int index = Index - 1;
			if (index >= 0)
			{
				// With a 30 px text size the previous line's baseline sits 45 px above the center.
				tempY = tempY - getTextSize() * 3 / 2;
				canvas.drawText(mSentenceEntities.get(index).getLrc(), 0, GetLrclinecount(index), width / 2, tempY, NotCurrentPaint);
			}
			tempY = high / 2;
			index = Index + 1;
			if (index < mSentenceEntities.size())
			{
				// With a 30 px text size the next line's baseline sits 45 - 4 = 41 px below the
				// center.
				tempY += getTextSize() * 3 /2 - 4;
				canvas.drawText(mSentenceEntities.get(index).getLrc(), 0, GetLrclinecount(index), width / 2, tempY, NotCurrentPaint);
			}

		}
		catch (Exception e)
		{
			// Any exception while reading or drawing a line, such as a null lyric text, replaces
			// the whole frame with the "no lyric file" string.
			String nolrcFile = getResources().getString(R.string.nolrcfile);
			canvas.drawText(nolrcFile, width / 2, high / 2, NotCurrentPaint);
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		width = w;
		// Until the first layout, width and high are 0, so text would be centered at the origin.
		high = h;
	}

	public void SetIndex(int index)
	{
		Index = index;
		String curlrc = "";
		// The out-of-range index is still stored, so onDraw also draws nothing.
		if (mSentenceEntities.size() <= Index)
		{
			return;
		}
		try
		{
			curlrc = mSentenceEntities.get(Index).getLrc();
		}
		catch (Exception e)
		{
		}
		// If reading the line throws, an empty string is broadcast.
		SendLrcStr(curlrc);
	}

	private void SendLrcStr(String str)
	{
		// Receivers pick up the line text under the "lrc" extra of this action.
		Intent it = new Intent("com.raltania.lrc");
		it.putExtra("lrc", str);
		mContext.sendBroadcast(it);
	}
}
