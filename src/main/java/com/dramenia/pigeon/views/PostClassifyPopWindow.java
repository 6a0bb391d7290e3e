/*
 * Shows a drop-down of notice categories near the top of the screen: a "my notices" entry, an "all
 * notices" header row and one row per class, with the current choice, given as classify,
 * highlighted. The constructor inflates the layout, builds the list and header in initViews,
 * attaches the close and "my notices" clicks in initListeners, binds the classes in initData, then
 * shows the window. Each choice calls one Listener method and dismisses the popup; tapping the
 * content area only dismisses it.
 */
package com.dramenia.pigeon.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.utils.LogDog;
import com.dramenia.pigeon.utils.ModelAdapter;

import java.util.List;

/**
 * 班级通知分类列表
 */
public class PostClassifyPopWindow extends PopupWindow {
    private Context context;
    private View view;
    private ListView listView;
    private List<Clazz> clazzList;
    private LinearLayout contentLinearLayout;
    private TextView myPostTextView;
    private ModelAdapter<Clazz> adapter;
    private String classify;
    private Listener listener;

    /**
     * classify must not be null. It is compared with the "我的通知" and "全部通知" labels and with each
     * class id as a string.
     */
    public PostClassifyPopWindow(Context con, View parent,
                                 List<Clazz> clazzs, String classify) {
        this.context = con;
        this.clazzList = clazzs;
        this.classify = classify;
        view = View.inflate(context, R.layout.activity_post_classify_popwindow_list,
                null);
        // Order matters: initListeners uses views that initViews looks up, and initData uses the
        // list found there.
        initViews();
        initListeners();
        initData();
        // 设置pop属性
        this.setWidth(LayoutParams.MATCH_PARENT);
        this.setHeight(LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setContentView(view);
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Full width and wrapped height, placed at the top with a fixed 132 px downward offset.
        this.showAtLocation(parent, Gravity.TOP, 0, 132);
        this.update();
    }

    /**
     * 初始化View
     */
    private void initViews() {
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.ll_content);
        listView = (ListView) view.findViewById(R.id.lv_listview);
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        // With more than 9 classes the list is fixed at 632 px high and scrolls; otherwise it
        // keeps its inflated height.
        if (clazzList.size() > 9) {
            layoutParams.height = 632;
            listView.setLayoutParams(layoutParams);
        }
        contentLinearLayout = (LinearLayout) view.findViewById(R.id.ll_content);
        Animation animation = AnimationUtils.loadAnimation(context,
                R.anim.alpha);
        contentLinearLayout.startAnimation(animation);

        myPostTextView = (TextView) view.findViewById(R.id.tv_mypost);
        if (classify.equals("我的通知")) {
            LogDog.i(classify);
            myPostTextView.setBackgroundColor(context.getResources().getColor(
                    R.color.font_secondary));
        }
        // The header row reuses the list item layout and stands for all notices. It is highlighted
        // when classify equals that label.
        View inflate = LayoutInflater.from(context).inflate(R.layout.activity_post_classify_popwindow_list_item,
                null);
        if (classify.equals("全部通知")) {
            inflate.findViewById(R.id.ll_item_view).setBackgroundColor(context.getResources().getColor(
                    R.color.font_secondary));
        }
        // Added before setAdapter so the list wraps the adapter with header support. The header
        // takes position 0 and shifts every class down by one.
        listView.addHeaderView(inflate);
    }

    /**
     * 初始化监听事件
     */
    private void initListeners() {
        contentLinearLayout.setOnClickListener(v -> hidePopwindow());
        myPostTextView.setOnClickListener(v -> myPostClickListener());
    }

    /**
     * 隐藏PopWindow
     */
    private void hidePopwindow() {
        this.dismiss();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        adapter = new ModelAdapter<Clazz>(context, R.layout.activity_post_classify_popwindow_list_item, clazzList) {

            @Override
            protected void bindModelToView(Clazz model, View view) {
                // Both branches set the background because rows are recycled, so a reused row must
                // drop an earlier highlight.
                if (classify.equals(model.getId().toString())) {
                    view.findViewById(R.id.ll_item_view).setBackgroundColor(context.getResources().getColor(
                            R.color.font_secondary));
                } else {
                    view.findViewById(R.id.ll_item_view).setBackgroundColor(Color.TRANSPARENT);
                }
                $(view).textView(R.id.tv_class_name).setText(model.getName());
            }
        };
        listView.setAdapter(adapter);
        // 列表项点击
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The header was added without data, so the wrapped adapter returns null for it;
                // this is how the all-notices choice is told apart from a class.
                Clazz clazzs = (Clazz) parent.getAdapter().getItem(position);
                LogDog.i(position);
                if (clazzs == null) {
                    allPostClickListener();
                } else {
                    setPostSortClickListener(clazzs);
                }
            }
        });

    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void myPostClickListener() {
        if (listener != null) {
            // If no listener is set the call is skipped, but the popup still dismisses.
            listener.MyPostListener();
        }
        this.dismiss();
    }

    private void allPostClickListener() {
        if (listener != null) {
            listener.AllPostListener();
        }
        this.dismiss();
    }

    private void setPostSortClickListener(Clazz clazz) {
        if (listener != null) {
            listener.PostClassification(clazz);
        }
        this.dismiss();
    }

    public interface Listener {
        void PostClassification(Clazz clazz);

        void AllPostListener();

        void MyPostListener();
    }

}
