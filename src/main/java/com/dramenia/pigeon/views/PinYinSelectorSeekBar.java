/*
 * Draws a vertical index strip of 27 evenly spaced labels, A to Z and #, and reports the label
 * under the finger during a press or drag. dispatchTouchEvent maps the touch height to an index
 * and stores it in position, which onDraw highlights. The listener and the optional helper
 * TextView are told only when the index changes, and lifting the finger clears the highlight.
 */
package com.dramenia.pigeon.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 快速排序列表
 */
@SuppressWarnings("deprecation")
public class PinYinSelectorSeekBar extends View {
    // 拼音帮手视图
    private TextView midView;

    // 触摸变化监听
    private OnTouchChangedListener onTouchChangedListener;

    // 位置
    private int position = -1;

    // 上下文
    private Context context;

    // 相应选择字典
    private String[] selectorDictionary = {"A", "B", "C", "D", "E",
            "F", "G", "H", "I", "J",
            "K", "L", "M", "N", "O",
            "P", "Q", "R", "S", "T",
            "U", "V", "W", "X", "Y",
            "Z", "#"};

    // 笔触
    private Paint paint = new Paint();

    public PinYinSelectorSeekBar(Context cont) {
        super(cont);
        context = cont;
    }

    public PinYinSelectorSeekBar(Context cont, AttributeSet attrs) {
        super(cont, attrs);
        context = cont;
    }

    public PinYinSelectorSeekBar(Context cont, AttributeSet attrs,
                                 int defStyle) {
        super(cont, attrs, defStyle);
        context = cont;
    }

    @Deprecated
    public void setShowChooseTextView(TextView view) {
        midView = view;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        // Integer division gives each label an equal slot; a height of 540 px gives 20 px per
        // letter.
        int singleHeight = height / (selectorDictionary.length);

        for (int i = 0; i < selectorDictionary.length; i++) {
            // 设置画笔颜色和风格
            paint.setColor(Color.BLACK);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);
            paint.setTextSize(dpToPx(12));
            if (i == position) {
                paint.setColor(Color.BLUE);
                paint.setTextSize(dpToPx(14));
                paint.setFakeBoldText(true);
            }
            // Half the measured width centres each label. The baseline sits at the bottom of its
            // slot, so with 20 px slots A is drawn at y 20 and B at y 40.
            float xPos = width / 2 - paint.measureText(selectorDictionary[i])
                    / 2;
            float yPos = singleHeight * i + singleHeight;
            canvas.drawText(selectorDictionary[i], xPos, yPos, paint);
            // Resets after each label so the blue, larger, bold style of the selected one does not
            // carry over.
            paint.reset();
        }
    }

    /**
     * 将dp转换为px大小
     *
     * @param dp
     * @return
     */
    private int dpToPx(float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 12 dp at density 1.33 is
        // 15.96, plus 0.5 gives 16.46, which truncates to 16 px.
        return (int) (dp * scale + 0.5f);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // The event's Y is already in this view's coordinates.
        float py = event.getY();
        int oldPosition = position;
        int index = 0;
        if (py >= 0 && py <= getHeight()) {
            // With a 540 px view, y 100 gives 100 / 540 * 27 = 5, the letter F. A touch above the
            // top keeps index 0, and one below the bottom maps to #.
            index = (int) (py / getHeight() * (selectorDictionary.length));
        } else if (py > getHeight()) {
            index = selectorDictionary.length - 1;
        }
        // Lifting the finger clears the highlight and hides the helper view; no letter is reported
        // on lift.
        if (MotionEvent.ACTION_UP == action) {
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            position = -1;
            if (null != midView) {
                midView.setVisibility(View.INVISIBLE);
            }
        } else {
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Notifies only when the index changes, so dragging within one slot does not repeat a
            // letter.
            if (oldPosition != index) {
                // A y exactly equal to the height gives 27, and this check keeps it from the
                // listener and the helper view.
                if (index >= 0 && index < selectorDictionary.length) {
                    if (null != onTouchChangedListener) {
                        onTouchChangedListener.onTouchChanged(selectorDictionary[index]);
                    }
                    if (null != midView) {
                        midView.setText(selectorDictionary[index]);
                        midView.setVisibility(View.VISIBLE);
                    }
                }
                position = index;
            }
        }
        invalidate();
        // Returning true takes the whole gesture, so moves and the final lift keep arriving here.
        return true;
    }

    public void setOnTouchChangedListener(OnTouchChangedListener onTouchChangedListener) {
        this.onTouchChangedListener = onTouchChangedListener;
    }

    public interface OnTouchChangedListener {
        void onTouchChanged(String word);
    }
}
