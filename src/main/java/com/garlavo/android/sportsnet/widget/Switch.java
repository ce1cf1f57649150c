/*
 * Sizes and draws a switch by hand on top of CompoundButton, which keeps the checked state. Each
 * setter stores a color, text, thumb or size limit, then asks for a new layout or a redraw.
 * onMeasure sizes the view from the thumb and the wider text. onDraw fills the track, puts the
 * thumb at one end by the checked state and centres the current text in the space left over.
 */
package com.garlavo.android.sportsnet.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * A two-state switch drawn as a track with a thumb: the thumb sits right when checked and left
 * when not, and the free part of the track shows the on or off text. A tap toggles it.
 */
public class Switch extends CompoundButton {

    private CharSequence mTextOn = "";
    private CharSequence mTextOff = "";
    private Drawable mThumbDrawable;
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private int mSwitchPadding;
    private int mSwitchMaxWidth;
    private int mSwitchMinHeight;
    private int mThumbMinWidth;

    public Switch(Context context) {
        this(context, null);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrackPaint.setColor(Color.GRAY);
        mTextPaint.setColor(Color.WHITE);
        // Starts from the button's own text size; setSwitchPixelTextSize can replace it.
        mTextPaint.setTextSize(getTextSize());
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        setClickable(true);
    }

    public void setTextOn(CharSequence textOn) {
        mTextOn = textOn;
        requestLayout();
    }

    public void setTextOff(CharSequence textOff) {
        mTextOff = textOff;
        requestLayout();
    }

    public void setThumbDrawable(Drawable thumb) {
        mThumbDrawable = thumb;
        // The callback lets the thumb invalidate this view, which verifyDrawable accepts. The
        // state is copied now because drawableStateChanged only runs on later changes.
        thumb.setCallback(this);
        thumb.setState(getDrawableState());
        requestLayout();
    }

    public void setTrackColor(int color) {
        mTrackPaint.setColor(color);
        invalidate();
    }

    public void setSwitchTextColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
    }

    /** The space around the on/off text, in pixels. */
    public void setSwitchPadding(int padding) {
        mSwitchPadding = padding;
        requestLayout();
    }

    public void setSwitchPixelTextSize(int size) {
        mTextPaint.setTextSize(size);
        requestLayout();
    }

    public void setSwitchMaxWidth(int width) {
        mSwitchMaxWidth = width;
        requestLayout();
    }

    public void setSwitchMinHeight(int height) {
        mSwitchMinHeight = height;
        requestLayout();
    }

    public void setThumbMinWidth(int width) {
        mThumbMinWidth = width;
        requestLayout();
    }

    /**
     * An intrinsic width of -1, meaning the drawable has none, loses to any minimum of 0 or more.
     */
    private int getThumbWidth() {
        return Math.max(mThumbMinWidth, mThumbDrawable != null ? mThumbDrawable.getIntrinsicWidth() : 0);
    }

    /**
     * Wide enough for the thumb and the longer of the two texts, up to the maximum width; high
     * enough for the thumb and the text, at least the minimum height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = Math.max(mTextPaint.measureText(mTextOn, 0, mTextOn.length()),
                mTextPaint.measureText(mTextOff, 0, mTextOff.length()));
        // Example: a thumb 40 wide, texts 30 and 52.4 wide and padding 6 give 40 + 53 + 12 = 105.
        int width = getThumbWidth() + (int) Math.ceil(textWidth) + 2 * mSwitchPadding;
        if (mSwitchMaxWidth > 0) {
            width = Math.min(width, mSwitchMaxWidth);
        }
        Paint.FontMetricsInt metrics = mTextPaint.getFontMetricsInt();
        // Ascent is negative, so the text height is descent minus ascent. For example, 8 - (-30) +
        // 2 * 6 = 50, which is then compared with the thumb's own height.
        int height = Math.max(metrics.descent - metrics.ascent + 2 * mSwitchPadding,
                mThumbDrawable != null ? mThumbDrawable.getIntrinsicHeight() : 0);
        height = Math.max(height, mSwitchMinHeight);
        // The view padding is added after the limits, so the maximum width and minimum height
        // bound only the inner area. resolveSize then fits each size to the parent's spec.
        setMeasuredDimension(
                resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        canvas.drawRect(left, top, right, bottom, mTrackPaint);

        boolean checked = isChecked();
        // Capped at the inner width, so a narrow view still keeps the thumb inside the track.
        int thumbWidth = Math.min(getThumbWidth(), right - left);
        int thumbLeft = checked ? right - thumbWidth : left;
        if (mThumbDrawable != null) {
            mThumbDrawable.setBounds(thumbLeft, top, thumbLeft + thumbWidth, bottom);
            mThumbDrawable.draw(canvas);
        }

        CharSequence text = checked ? mTextOn : mTextOff;
        // The paint centres text on x, so x is the middle of the free track beside the thumb.
        // Example unchecked, with left 0, right 105 and thumb 40: x = (0 + 40 + 105) / 2 = 72.5.
        float x = checked ? (left + thumbLeft) / 2f : (thumbLeft + thumbWidth + right) / 2f;
        Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
        // Centres the glyph box vertically. With top 0, bottom 50, ascent -30 and descent 8, the
        // baseline is (0 + 50 + 30 - 8) / 2 = 36.
        float baseline = (top + bottom - metrics.ascent - metrics.descent) / 2f;
        canvas.drawText(text, 0, text.length(), x, baseline, mTextPaint);
    }

    /** The thumb follows the checked and pressed states. */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mThumbDrawable != null) {
            mThumbDrawable.setState(getDrawableState());
        }
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, the view would ignore the invalidate requests that the thumb sends through
        // its callback.
        return who == mThumbDrawable || super.verifyDrawable(who);
    }
}
