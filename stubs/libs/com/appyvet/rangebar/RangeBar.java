package com.appyvet.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stands in for com.appyvet.rangebar.RangeBar of the Material Range Bar (not served here): a bar
 * of ticks with two thumbs, left and right, each on a tick, and a pin above each thumb showing
 * its value. The ticks run from tickStart to tickEnd in steps of tickInterval, read from the
 * layout's attributes of those names as plain numbers (0, 5 and 1 when absent; the layout's
 * resources must declare the attributes). A thumb's index is its tick's position from the left
 * (0 for tickStart). Dragging a thumb moves it to the nearest tick, never past the other thumb;
 * setRangePinsByValue places both. Each change tells the OnRangeBarChangeListener the indices and
 * the pins' values; a pin's value is the OnRangeBarTextListener's text for its index (the tick
 * value without one), and its drawn text is that value through the IRangeBarFormatter.
 */
public class RangeBar extends View {

    private float mTickStart = 0;
    private float mTickEnd = 5;
    private float mTickInterval = 1;
    private int mTickCount;
    private int mLeftIndex;
    private int mRightIndex;

    private final float mDensity;
    private float mPinRadius;
    private final float mSelectorRadius;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mConnectingLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPinTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnRangeBarChangeListener mListener = null;
    private OnRangeBarTextListener mPinTextListener = null;
    private IRangeBarFormatter mFormatter = null;

    /** The thumb being dragged: -1 none, 0 left, 1 right. */
    private int mDragged = -1;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("tickStart".equals(name)) {
                    // In this stub each of the three attributes is read as its raw XML string
                    // through Float.parseFloat, so a resource reference such as "@integer/..." or
                    // any text that is not a plain number throws NumberFormatException. The
                    // library instead reads them as styled attributes through a TypedArray, which
                    // resolves references.
                    mTickStart = Float.parseFloat(attrs.getAttributeValue(i));
                } else if ("tickEnd".equals(name)) {
                    mTickEnd = Float.parseFloat(attrs.getAttributeValue(i));
                } else if ("tickInterval".equals(name)) {
                    mTickInterval = Float.parseFloat(attrs.getAttributeValue(i));
                }
            }
        }
        mTickCount = (int) ((mTickEnd - mTickStart) / mTickInterval) + 1;
        mLeftIndex = 0;
        mRightIndex = mTickCount - 1;

        mDensity = getResources().getDisplayMetrics().density;
        mPinRadius = 14 * mDensity;
        mSelectorRadius = 8 * mDensity;

        mBarPaint.setStrokeWidth(2 * mDensity);
        mBarPaint.setColor(Color.LTGRAY);
        mTickPaint.setColor(Color.BLACK);
        mConnectingLinePaint.setStrokeWidth(4 * mDensity);
        mConnectingLinePaint.setColor(Color.DKGRAY);
        mSelectorPaint.setColor(Color.DKGRAY);
        mPinPaint.setColor(Color.DKGRAY);
        mPinTextPaint.setColor(Color.WHITE);
        mPinTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setPinColor(int color) {
        mPinPaint.setColor(color);
        invalidate();
    }

    public void setBarColor(int color) {
        mBarPaint.setColor(color);
        invalidate();
    }

    public void setSelectorColor(int color) {
        mSelectorPaint.setColor(color);
        invalidate();
    }

    public void setTickColor(int color) {
        mTickPaint.setColor(color);
        invalidate();
    }

    public void setConnectingLineColor(int color) {
        mConnectingLinePaint.setColor(color);
        invalidate();
    }

    public void setPinRadius(float radius) {
        mPinRadius = radius;
        requestLayout();
        invalidate();
    }

    /**
     * Puts the thumbs on the ticks of these values. Values off the bar, or a left value above the
     * right one, are refused with an IllegalArgumentException.
     */
    public void setRangePinsByValue(float leftValue, float rightValue) {
        int left = Math.round((leftValue - mTickStart) / mTickInterval);
        int right = Math.round((rightValue - mTickStart) / mTickInterval);
        if (left < 0 || right >= mTickCount || left > right) {
            throw new IllegalArgumentException("Pins must be on the bar (" + mTickStart + " to "
                    + mTickEnd + ") with the left one first: " + leftValue + ", " + rightValue);
        }
        mLeftIndex = left;
        mRightIndex = right;
        invalidate();
        notifyRangeChange();
    }

    public void setPinTextListener(OnRangeBarTextListener listener) {
        mPinTextListener = listener;
        invalidate();
    }

    public void setFormatter(IRangeBarFormatter formatter) {
        mFormatter = formatter;
        invalidate();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    public int getLeftIndex() {
        return mLeftIndex;
    }

    public int getRightIndex() {
        return mRightIndex;
    }

    private String getPinValue(int index) {
        if (mPinTextListener != null) {
            return mPinTextListener.getPinValue(this, index);
        }
        float value = mTickStart + index * mTickInterval;
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
    }

    private void notifyRangeChange() {
        if (mListener != null) {
            mListener.onRangeChangeListener(this, mLeftIndex, mRightIndex,
                    getPinValue(mLeftIndex), getPinValue(mRightIndex));
        }
    }

    private float sideMargin() {
        return Math.max(mPinRadius, mSelectorRadius) + getPaddingLeft();
    }

    private float tickX(int index) {
        float left = sideMargin();
        float right = getWidth() - Math.max(mPinRadius, mSelectorRadius) - getPaddingRight();
        if (mTickCount < 2) {
            return left;
        }
        return left + (right - left) * index / (mTickCount - 1);
    }

    private int nearestIndex(float x) {
        float left = sideMargin();
        float right = getWidth() - Math.max(mPinRadius, mSelectorRadius) - getPaddingRight();
        if (mTickCount < 2 || right <= left) {
            return 0;
        }
        int index = Math.round((x - left) / (right - left) * (mTickCount - 1));
        return Math.max(0, Math.min(mTickCount - 1, index));
    }

    private float barY() {
        return getHeight() - getPaddingBottom() - mSelectorRadius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) (200 * mDensity), widthMeasureSpec);
        int height = resolveSize((int) (getPaddingTop() + 2 * mPinRadius + 4 * mDensity
                + 2 * mSelectorRadius + getPaddingBottom()), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = barY();
        canvas.drawLine(tickX(0), y, tickX(mTickCount - 1), y, mBarPaint);
        for (int i = 0; i < mTickCount; i++) {
            canvas.drawCircle(tickX(i), y, mDensity, mTickPaint);
        }
        canvas.drawLine(tickX(mLeftIndex), y, tickX(mRightIndex), y, mConnectingLinePaint);
        mPinTextPaint.setTextSize(mPinRadius * 0.7f);
        drawThumb(canvas, mLeftIndex, y);
        drawThumb(canvas, mRightIndex, y);
    }

    private void drawThumb(Canvas canvas, int index, float y) {
        float x = tickX(index);
        canvas.drawCircle(x, y, mSelectorRadius, mSelectorPaint);
        float pinY = y - mSelectorRadius - 4 * mDensity - mPinRadius;
        canvas.drawCircle(x, pinY, mPinRadius, mPinPaint);
        String value = getPinValue(index);
        String text = mFormatter != null ? mFormatter.format(value) : value;
        Paint.FontMetrics metrics = mPinTextPaint.getFontMetrics();
        canvas.drawText(text, x, pinY - (metrics.ascent + metrics.descent) / 2, mPinTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toLeft = Math.abs(x - tickX(mLeftIndex));
                float toRight = Math.abs(x - tickX(mRightIndex));
                if (toLeft < toRight || (toLeft == toRight && x < tickX(mLeftIndex))) {
                    mDragged = 0;
                } else {
                    mDragged = 1;
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveDragged(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveDragged(x);
                return true;
            case MotionEvent.ACTION_UP:
                moveDragged(x);
                mDragged = -1;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mDragged = -1;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveDragged(float x) {
        int index = nearestIndex(x);
        if (mDragged == 0) {
            index = Math.min(index, mRightIndex);
            if (index == mLeftIndex) {
                return;
            }
            mLeftIndex = index;
        } else if (mDragged == 1) {
            index = Math.max(index, mLeftIndex);
            if (index == mRightIndex) {
                return;
            }
            mRightIndex = index;
        } else {
            return;
        }
        invalidate();
        notifyRangeChange();
    }

    /** Told of every change of the thumbs. */
    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    /** Gives the value shown on the pin of the thumb at this tick index. */
    public interface OnRangeBarTextListener {
        String getPinValue(RangeBar rangeBar, int tickIndex);
    }
}
