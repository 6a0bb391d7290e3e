/*
 * Builds a popup list with one full-width text row per given string, then a cancel row, stacked in
 * a vertical LinearLayout. Every row shares the caller's click listener and carries its own text
 * as its tag, so the listener tells rows apart by tag; the cancel row's tag is the cancel string.
 * Sizes are written in pixels for a 720x1280 reference screen and scaled by zoom to the current
 * display. The second constructor lets the caller choose the item background and paint one item's
 * text red.
 */
package com.dramenia.pigeon.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dramenia.pigeon.R;

import java.util.List;

@SuppressWarnings("deprecation")
public class MenuPopWindow extends PopupWindow
{
    /**
     * Reference screen size that every pixel value passed to zoom is written against.
     */
    private static final float baseWidth = 720;
    private static final float baseHeight = 1280;
    private static float widthScale;
    private static float heightScale;
    private Context context;

    private enum LTRBWH {
        left, top, right, bottom, width, height
    }

    /**
     * Scales a reference pixel value by the screen-to-reference ratio: horizontal kinds use the
     * width ratio and vertical kinds the height ratio, and the cast truncates. On a 1080x1920
     * screen both ratios are 1.5, so zoom(90, height) gives 135. The display metrics are read on
     * every call, and context must already be set.
     */
    private int zoom(float pxValue, LTRBWH ltrbwh) {
        DisplayMetrics mDisplayMetrics = context.getResources().getDisplayMetrics();
        int screenW = mDisplayMetrics.widthPixels;
        int screenH = mDisplayMetrics.heightPixels;
        float widthScale = screenW / baseWidth;
        float heightScale = screenH / baseHeight;
        switch (ltrbwh) {
            case left:
            case right:
            case width:
                return (int) (pxValue * widthScale);
            case top:
            case bottom:
            case height:
                return (int) (pxValue * heightScale);
        }
        return 0;
    }

    public MenuPopWindow(Context context, OnClickListener onclick, List<String> item)
    {
        int i = 0;
        // Must be assigned before the first zoom call, which reads the display metrics through
        // context.
        this.context = context;
        LinearLayout layout1 = new LinearLayout(context);
        LayoutParams layoutParams1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layout1.setLayoutParams(layoutParams1);
        layout1.setOrientation(LinearLayout.VERTICAL);

        for (i = 0; i < item.size(); i++)
        {
            TextView text = new TextView(context);
            text.setText(item.get(i));
            text.setTextSize(18);
            text.setBackgroundResource(R.drawable.btn_popwindow_item_warning_selector);
            text.setTextColor(context.getResources().getColor(R.color.button_font_link));
            // Each item row is 90 reference pixels tall, with 30 at the sides and 15 above and
            // below.
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, zoom(90, LTRBWH.height));
            lp.setMargins(zoom(30, LTRBWH.left), zoom(15, LTRBWH.top), zoom(30, LTRBWH.right), zoom(15, LTRBWH.bottom));
            text.setLayoutParams(lp);
            text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            text.setTag(item.get(i));
            text.setOnClickListener(onclick);
            layout1.addView(text);
        }

        // Gives the first item a 30 top margin instead of 15. An empty list makes getChildAt(0)
        // return null, and the next line then throws NullPointerException.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, zoom(90, LTRBWH.height));
        lp.setMargins(zoom(30, LTRBWH.left), zoom(30, LTRBWH.top), zoom(30, LTRBWH.right), zoom(15, LTRBWH.bottom));
        View view = layout1.getChildAt(0);
        view.setLayoutParams(lp);

        TextView cancel = new TextView(context);
        cancel.setText(context.getResources().getString(R.string.cancel));
        cancel.setTextSize(18);
        cancel.setBackgroundResource(R.drawable.btn_popwindow_cancel_selector);
        LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, zoom(90, LTRBWH.height));
        lp2.setMargins(zoom(30, LTRBWH.left), zoom(30, LTRBWH.top), zoom(30, LTRBWH.right), zoom(15, LTRBWH.bottom));
        cancel.setLayoutParams(lp2);
        cancel.setTextColor(context.getResources().getColor(R.color.button_font_tertiary));
        cancel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        cancel.setTag(context.getResources().getString(R.string.cancel));
        cancel.setOnClickListener(onclick);
        layout1.addView(cancel);

        // 设置WIN的布局
        setContentView(layout1);
        // The height is computed from the reference sizes rather than measured. For n items it is
        // (n+1) rows of 90, plus (n+2)*30 of vertical margin, plus 2 per row. For n=2 that is
        // 270+120+6=396, which becomes 594 on a 1920-high screen.
        int h = zoom((item.size() + 1) * 90 + (item.size() + 2) * 30 + (item.size() + 1) * 2, LTRBWH.height);

        // With outside touches enabled and the window focusable, a tap outside the popup closes
        // it.
        setOutsideTouchable(true);

        // 设置窗口的大小
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(h);
        setFocusable(true);
        // 设置背景
        this.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.background_gray_white)));
        // An alpha of 242 of 255 leaves the background nearly opaque.
        getBackground().setAlpha(242);
    }

    /**
     * Builds the same layout, but every item gets the caller's background resource resIdToDel. The
     * item whose text equals itemToUsedResID gets red text, and all others get link-coloured text.
     */
    public MenuPopWindow(Context context, OnClickListener onclick, List<String> item, int resIdToDel, String itemToUsedResID)
    {
        int i = 0;
        this.context = context;
        LinearLayout layout1 = new LinearLayout(context);
        LayoutParams layoutParams1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layout1.setLayoutParams(layoutParams1);
        layout1.setOrientation(LinearLayout.VERTICAL);

        for (i = 0; i < item.size(); i++)
        {
            TextView text = new TextView(context);
            text.setText(item.get(i));
            text.setTextSize(18);
            if (item.get(i).equals(itemToUsedResID)) {
                text.setBackgroundResource(resIdToDel);
                text.setTextColor(context.getResources().getColor(R.color.button_font_red));
            } else {
                text.setBackgroundResource(resIdToDel);
                text.setTextColor(context.getResources().getColor(R.color.button_font_link));
            }

            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, zoom(90, LTRBWH.height));
            lp.setMargins(zoom(30, LTRBWH.left), zoom(15, LTRBWH.top), zoom(30, LTRBWH.right), zoom(15, LTRBWH.bottom));
            text.setLayoutParams(lp);
            text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            text.setTag(item.get(i));
            text.setOnClickListener(onclick);
            layout1.addView(text);
        }

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, zoom(90, LTRBWH.height));
        lp.setMargins(zoom(30, LTRBWH.left), zoom(30, LTRBWH.top), zoom(30, LTRBWH.right), zoom(15, LTRBWH.bottom));
        View view = layout1.getChildAt(0);
        view.setLayoutParams(lp);

        TextView cancel = new TextView(context);
        cancel.setText(context.getResources().getString(R.string.cancel));
        cancel.setTextSize(18);
        cancel.setBackgroundResource(R.drawable.btn_popwindow_cancel_selector);
        LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, zoom(90, LTRBWH.height));
        // Unlike the first constructor, the cancel row keeps a 15 top margin here, while the
        // height formula below is unchanged.
        lp2.setMargins(zoom(30, LTRBWH.left), zoom(15, LTRBWH.top), zoom(30, LTRBWH.right), zoom(15, LTRBWH.bottom));
        cancel.setLayoutParams(lp2);
        cancel.setTextColor(context.getResources().getColor(R.color.button_font_tertiary));
        cancel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        cancel.setTag(context.getResources().getString(R.string.cancel));
        cancel.setOnClickListener(onclick);
        layout1.addView(cancel);

        // 设置WIN的布局
        setContentView(layout1);
        int h = zoom((item.size() + 1) * 90 + (item.size() + 2) * 30 + (item.size() + 1) * 2, LTRBWH.height);

        setOutsideTouchable(true);

        // 设置窗口的大小
        setWidth(LayoutParams.MATCH_PARENT);
        setHeight(h);
        setFocusable(true);
        // 设置背景
        this.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.background_gray_white)));
        getBackground().setAlpha(242);
    }
}
