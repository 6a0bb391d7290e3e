/*
 * Builds a custom bar view and installs it in place of an activity's platform action bar, with
 * setters meant to be chained. The constructor looks for an ActionBar on the activity or up its
 * parent chain. When it finds one, it hides the default home icon and title and inflates a
 * toolbar-style or action-bar-style layout, chosen by whether the device runs Lollipop or newer.
 * It then binds the child views, fills in the title and the optional manifest subtitle, and wires
 * default back and home actions. The setters adjust those views, and show() attaches the layout to
 * the bar and enables it.
 */
package com.dramenia.pigeon.activities;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import com.dramenia.pigeon.R;

public class CustomActionBarBuilder {
    private View actionBarView;
    private ActionBar contextActionBar;
    private Context context;

    private View backgroundRelativeLayout;
    private Button leftButton;
    private TextView titleTextView;
    private TextView subtitleTextView;
    private Button rightButton;
    private LinearLayout titleLinearLayout;
    private static final int TITLE_FONT_SIZE = 14;
    /**
     * Set by the constructor from the running SDK; it picks the layout in getActionBarView and
     * turns on the width and inset handling in show().
     */
    private boolean isUpApi21 = false;
    /**
     * Cleared only when no ActionBar exists anywhere in the parent chain; in that case every view
     * field stays null, so callers should check isUsed() before using any setter or show().
     */
    private boolean isUsed = true;
    private ImageView unreadImage;

    public CustomActionBarBuilder(Activity context) {
        this.context = context;
        // Activities hosted inside a parent activity may have no bar of their own, so the lookup
        // climbs to the parent instead of using the activity directly.
        contextActionBar = getActionBarByRecursion(context);
        if (contextActionBar == null) {
            isUsed = false;
        } else {
            try {
                isUpApi21 = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? false : true;
            } catch (Exception e) {
                isUpApi21 = false;
            }
            // Hiding the platform home icon and title leaves the whole bar to the custom view's
            // own buttons and title text.
            contextActionBar.setDisplayShowHomeEnabled(false);
            contextActionBar.setDisplayShowTitleEnabled(false);
            actionBarView = getActionBarView(context);
            initViews(context);
            initListeners(context);
        }
    }

    public View getActionBarView(final Activity context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent, so the view gets its layout params only when show() passes
        // it to setCustomView.
        return isUpApi21 ? inflater.inflate(R.layout.activity_tool_bar, null) : inflater.inflate(
                R.layout.activity_action_bar, null);
    }

    private void initListeners(final Activity context) {
        // Default actions: the left button closes the current activity and the right button
        // returns to the main tab screen; the click listener setters replace these.
        leftButton.setOnClickListener(v -> context.finish());
        rightButton.setOnClickListener(v -> backToMainActivity(context));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initViews(Activity context) {
        leftButton = (Button) actionBarView.findViewById(R.id.btn_left);
        titleTextView = (TextView) actionBarView.findViewById(R.id.tv_title);
        subtitleTextView = (TextView) actionBarView.findViewById(R.id.tv_subtitle);
        rightButton = (Button) actionBarView.findViewById(R.id.btn_right);
        backgroundRelativeLayout = actionBarView.findViewById(R.id.rl_action_bar);
        titleLinearLayout = (LinearLayout) actionBarView.findViewById(R.id.ll_title_actionbar);
        unreadImage = (ImageView) actionBarView.findViewById(R.id.iv_unread);

        // The bar itself is transparent, so the inflated layout's own background is what shows.
        contextActionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The application's display label, used only to tell whether the activity title is just
        // inherited from the app.
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        // Comes from this activity's manifest meta-data; when it is present, the subtitle line
        // appears and the title drops to 14 sp so both lines fit.
        String subtitle = getMetaData(context, "subtitle");
        if (subtitle != null) {
            subtitleTextView.setText(subtitle);
            subtitleTextView.setVisibility(View.VISIBLE);
            titleTextView.setTextSize(TITLE_FONT_SIZE);
        }
        // An activity with no label of its own reports the application label as its title, so the
        // title is left empty rather than repeating the app name.
        titleTextView.setText(TextUtils.equals(context.getTitle(), appName) ? "" : context.getTitle());
    }

    public boolean isUsed() {
        return isUsed;
    }

    public CustomActionBarBuilder setBackgroundColor(int color) {
        // Colours the inflated layout, not the bar itself, which initViews already made
        // transparent.
        backgroundRelativeLayout.setBackgroundDrawable(new ColorDrawable(color));
        return this;
    }

    public CustomActionBarBuilder setBackgroundTransparent() {
        // Sets the platform bar's own background from a colour resource, unlike
        // setBackgroundColor, which paints the inflated layout.
        contextActionBar.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
                R.color.background_transparent)));
        return this;
    }

    public CustomActionBarBuilder setLeftButtonVisibility(int visibility) {
        leftButton.setVisibility(visibility);
        return this;
    }

    public int getLeftButtonVisibility() {
        return leftButton.getVisibility();
    }

    public CustomActionBarBuilder setLeftButtonText(String text) {
        leftButton.setText(text);
        return this;
    }

    public CustomActionBarBuilder setLeftButtonText(int resid) {
        leftButton.setText(resid);
        return this;
    }

    public CustomActionBarBuilder setLeftButtonIcon(int resid) {
        // Puts the drawable left of the text; all four compound drawables are replaced on each
        // call, so any other icon on this button is cleared.
        leftButton.setCompoundDrawablesWithIntrinsicBounds(resid, 0, 0, 0);
        return this;
    }

    public CustomActionBarBuilder removeLeftButtonIcon() {
        leftButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        return this;
    }

    public CustomActionBarBuilder setLeftButtonClickListener(View.OnClickListener listener) {
        leftButton.setOnClickListener(listener);
        return this;
    }

    public CustomActionBarBuilder setRightButtonVisibility(int visibility) {
        rightButton.setVisibility(visibility);
        return this;
    }

    public int getRightButtonVisibility() {
        return rightButton.getVisibility();
    }

    public CustomActionBarBuilder setRightButtonText(String text) {
        rightButton.setText(text);
        return this;
    }

    public CustomActionBarBuilder setRightButtonText(int resid) {
        rightButton.setText(resid);
        return this;
    }

    public CustomActionBarBuilder setRightButtonIcon(int resid) {
        // Places the drawable left of the right button's text and clears any right-side icon;
        // setRightButtonRightIcon does the reverse.
        rightButton.setCompoundDrawablesWithIntrinsicBounds(resid, 0, 0, 0);
        return this;
    }

    public CustomActionBarBuilder setRightButtonRightIcon(int resid) {
        rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, resid, 0);
        return this;
    }

    public CustomActionBarBuilder setRightButtonClickListener(View.OnClickListener listener) {
        rightButton.setOnClickListener(listener);
        return this;
    }

    public CustomActionBarBuilder setTitle(int resid) {
        titleTextView.setText(resid);
        return this;
    }

    public CustomActionBarBuilder setTitle(String text) {
        titleTextView.setText(text);
        return this;
    }

    public CustomActionBarBuilder setTitleButtonIcon(int resid) {
        titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, resid, 0);
        return this;
    }

    public CustomActionBarBuilder setTitleClickListener(View.OnClickListener listener) {
        // The listener goes on the title container, so taps on the subtitle trigger it as well.
        titleLinearLayout.setOnClickListener(listener);
        return this;
    }

    public CustomActionBarBuilder setSubTitle(int resid) {
        // Like the manifest subtitle path, this also reveals the subtitle line and shrinks the
        // title to TITLE_FONT_SIZE.
        subtitleTextView.setText(resid);
        subtitleTextView.setVisibility(View.VISIBLE);
        titleTextView.setTextSize(TITLE_FONT_SIZE);
        return this;
    }

    public CustomActionBarBuilder setSubTitle(String text) {
        subtitleTextView.setText(text);
        subtitleTextView.setVisibility(View.VISIBLE);
        titleTextView.setTextSize(TITLE_FONT_SIZE);
        return this;
    }

    public CustomActionBarBuilder setLeftTextViewColor(int color) {
        leftButton.setTextColor(color);
        return this;
    }

    public CustomActionBarBuilder setRightTextViewColor(int color) {
        rightButton.setTextColor(color);
        return this;
    }

    public CustomActionBarBuilder setLeftNewRequestMsg(Boolean hasNewRequest) {
        // A null argument fails when it is unboxed; otherwise true shows the unread marker and
        // false removes it from layout.
        unreadImage.setVisibility(hasNewRequest ? View.VISIBLE : View.GONE);
        return this;
    }

    @SuppressWarnings("deprecation")
    private ActionBar getActionBarByRecursion(Activity context) {
        // Returns the first bar found on this activity or its ancestors, or null once the root
        // activity also has none.
        return context.getActionBar() != null ? context.getActionBar() : 
            (context.getParent() == null ? null : getActionBarByRecursion(context.getParent()));
    }

    private String getMetaData(Activity context, String key) {
        String res = null;
        try {
            // Looks up this activity's own manifest entry; the result is null when there is no
            // meta-data bundle, the key is absent, or the component is not found.
            ActivityInfo ai = context.getPackageManager().getActivityInfo(context.getComponentName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                res = bundle.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) { // nothing to do
        }
        return res;
    }

    private void backToMainActivity(Activity context) {
        // An implicit intent matched by action string; with CLEAR_TOP, if that activity is already
        // in the task, the activities above it are finished.
        Intent mainActivityIntent = new Intent("com.dramenia.pigeon.MainTabActivity");
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(mainActivityIntent);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void show() {
        // The custom view must be set before custom display is enabled, and show() must run after
        // construction for the bar to appear at all.
        contextActionBar.setCustomView(actionBarView);
        // 开启自定义的Action bar
        contextActionBar.setDisplayShowCustomEnabled(true);
        if (isUpApi21) {
            // 让CustomView的宽度占满
            View actionBarRootView = contextActionBar.getCustomView();
            ViewGroup.LayoutParams actionBarLayoutParams = contextActionBar.getCustomView().getLayoutParams();
            // On Lollipop and later the custom view would otherwise keep its wrapped width,
            // leaving the layout narrower than the bar.
            actionBarLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            actionBarRootView.setLayoutParams(actionBarLayoutParams);

            // 把子视图的父控件Toolbar的内边距改了
            if (actionBarView.getParent() instanceof Toolbar) {
                Toolbar parent = (Toolbar) actionBarView.getParent();
                // Removing the Toolbar's start and end content insets lets the custom layout reach
                // both screen edges.
                parent.setContentInsetsAbsolute(0, 0);
            }
        }
    }
}
