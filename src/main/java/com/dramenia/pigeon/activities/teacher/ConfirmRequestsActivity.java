/*
 * Shows a teacher the pending and confirmed requests to join a class, as two swipeable list pages:
 * one for requests made by parents for a kid, one for teachers. Data comes from the RequestService
 * singleton: loadInBackground reloads it, initData reads both lists, and refreshView builds both
 * pages on the handler thread and installs a fresh pager adapter. A segmented radio group and the
 * ViewPager keep each other in step, page 0 for parents and page 1 for teachers. Tapping confirm
 * passes the request and its row view to RequestService, which reports back through
 * ConfirmedRequestsListener so that only that row and the unread badges are updated.
 */
package com.dramenia.pigeon.activities.teacher;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.BaseActivity;
import com.dramenia.pigeon.models.ClassRequest;
import com.dramenia.pigeon.models.KidRequest;
import com.dramenia.pigeon.models.Relationship;
import com.dramenia.pigeon.models.TeacherRequest;
import com.dramenia.pigeon.services.RequestService;
import com.dramenia.pigeon.utils.LogDog;
import com.dramenia.pigeon.utils.ModelAdapter;
import com.dramenia.pigeon.views.ViewQuery;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * @moudle 班级请求 老师版本
 * @action 显示班级的新加入用户请求
 */

public class ConfirmRequestsActivity extends BaseActivity {
    private static final String TAG = "ConfirmRequestsActivity";
    private RadioButton requestParentRadioButton;
    private RadioButton requestTeacherRadioButton;
    private SegmentedGroup selectSegmentedGroup;
    private ViewPager confirmViewPager;
    /**
     * The two page views built by refreshView, index 0 for kid requests and index 1 for teacher
     * requests; ListPagerAdapter reads pages from here, so it must be filled before initAdapter
     * runs.
     */
    private ArrayList<View> requestsListViews;
    /**
     * Unread badge for the teacher tab (iv_unread), visible only while the teacher request list is
     * non-empty.
     */
    private ImageView teacherNumber;
    private ImageView parentNumber;
    private ListAdapter kidRequestsAdapter;
    private ListAdapter teacherRequestsAdapter;

    /**
     * Gates refreshConfirmRequestsList: initData sets it true, but onCreate clears it right after
     * its own initData call, so an outside refresh is ignored until a later initData run, such as
     * the one in loadInBackground, has set it again.
     */
    private Boolean activity = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_requests);
        // Starts the service worker before the views are looked up, so initView must not depend on
        // loaded data.
        getServiceWorkerManager().load();
        initView();
        // Reads whatever RequestService already holds; the actual refresh of the lists happens in
        // loadInBackground.
        initData();
        activity = false;
        initActionBar();
        initListener();
    }

    /**
     * Maps the checked radio id to a pager page; ids other than the two buttons are ignored.
     */
    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            switch (i) {
                case R.id.rb_request_parent:
                    selectPagerTo(0);
                    break;
                case R.id.rb_request_teacher:
                    selectPagerTo(1);
                    break;
            }
        }
    };

    /**
     * Hides the right button and sets the fixed title, then shows the bar.
     */
    private void initActionBar() {
        customizeActionBar()
                .setRightButtonVisibility(View.INVISIBLE)
                .setTitle("新加入")
                .show();

    }

    /**
     * Public because loadInBackground calls it after reloading; the view work is posted to
     * mHandler so the lists are read here but the widgets are touched only inside the posted task.
     */
    public void initData() {
        final List<KidRequest> kidRequests = RequestService.getInstance().getKidRequests();
        final List<TeacherRequest> teacherRequests = RequestService.getInstance().getTeacherRequests();
        mHandler.post(() -> refreshView(kidRequests, teacherRequests));
        activity = true;
    }

    /**
     * Rebuilds both pages from scratch on every call: each page is a fresh inflation of the same
     * list layout, showing either a list with an adapter or the empty-state block with its own
     * label.
     */
    private void refreshView(final List<KidRequest> kidRequests, final List<TeacherRequest> teacherRequests) {
        requestsListViews = new ArrayList<>();
        // The badges depend only on list size here, not on whether each request is already
        // confirmed.
        teacherNumber.setVisibility(teacherRequests.size() > 0 ? View.VISIBLE : View.GONE);
        parentNumber.setVisibility(kidRequests.size() > 0 ? View.VISIBLE : View.GONE);
        View viewKidRequestList = LayoutInflater.from(this).inflate(R.layout.layout_pager_item_listview, null);
        View viewTeacherRequestList = LayoutInflater.from(this).inflate(R.layout.layout_pager_item_listview, null);

        ListView kidRequestListView = (ListView) viewKidRequestList.findViewById(R.id.lv_request);
        ListView teacherRequestListView = (ListView) viewTeacherRequestList.findViewById(R.id.lv_request);

        // A null or empty list takes the else branch, which swaps the ListView for the no-data
        // layout.
        if (kidRequests != null && !kidRequests.isEmpty()) {
            kidRequestsAdapter = new ModelAdapter<KidRequest>(this, R.layout.layout_litem_request, kidRequests) {
                @Override
                protected void bindModelToView(final KidRequest kidRequest, final View view) {
                    // Kid name defaults to empty so the relation text still renders when the
                    // request has no kid.
                    String kidName = "";
                    if (kidRequest.getKid() != null)
                        kidName = kidRequest.getKid().getName();
                    // Rows without a requester are blanked and lose both the call icon and the
                    // confirm button; the else branch resets them explicitly because ListView
                    // recycles row views.
                    if (kidRequest.getRequestedBy() != null) {
                        // The name column shows the requesting parent, not the kid; the kid
                        // appears inside the relation text.
                        $(view)
                                .textView(R.id.tv_kid_name)
                                .setText(kidRequest.getRequestedBy().getName());
                        // Builds "(" + kid name + "的" + relationship text + ")"; with kid name
                        // "Tom" and relationship text "X" the label is "(Tom的X)".
                        $(view).textView(R.id.tv_parent_relation)
                                .setText("(" + kidName + "的" + Relationship.fromCode(kidRequest.getRequestedBy().getRelationshipId()).getText() + ")");
                        $(view).imageView(R.id.iv_call_phone).setVisibility(View.VISIBLE);
                        $(view).imageView(R.id.iv_call_phone).setOnClickListener(v -> {
                            startCallMobileActivity(kidRequest.getRequestedBy().getMobile());
                        });
                        // The service keeps one confirm listener, set again on every bind; each
                        // instance forwards to this activity's confirmedRequests.
                        RequestService.getInstance().setConfirmListener(new ConfirmedRequestsListener());
                        $(view).textView(R.id.tv_confirm).setVisibility(View.VISIBLE);
                        // The row view itself is handed to the service so the callback can update
                        // exactly this row without rebinding the whole list.
                        $(view).textView(R.id.tv_confirm)
                                .setOnClickListener(v -> RequestService.getInstance().confirm(kidRequest, view));
                    } else {
                        $(view).textView(R.id.tv_kid_name).setText("");
                        $(view).textView(R.id.tv_parent_relation).setText("");
                        $(view).imageView(R.id.iv_call_phone).setVisibility(View.GONE);
                        $(view).textView(R.id.tv_confirm).setVisibility(View.GONE);
                    }
                    // Uses the class name directly, so every request is expected to carry a class.
                    $(view).textView(R.id.tv_classname)
                            .setText(getResources().getString(R.string.request_by_class) + ":" + kidRequest.getClazz().getName());
                    // Confirmed and waiting panels are mutually exclusive, both driven by
                    // getConfirmed.
                    $(view).view(R.id.rl_confirmed).setVisibility(kidRequest.getConfirmed() ? View.VISIBLE : View.GONE);
                    $(view).view(R.id.ll_wait_for_confirm).setVisibility(kidRequest.getConfirmed() ? View.GONE : View.VISIBLE);
                    if (kidRequest.getConfirmed()) {
                        $(view).textView(R.id.tv_confirm_by).setText(kidRequest.getConfirmedBy().getName());
                        // Confirmation date is formatted as four-digit year, two-digit month and
                        // two-digit day; a new formatter is created on each bind.
                        $(view).textView(R.id.tv_confirm_at).setText(new SimpleDateFormat("yyyy-MM-dd").format(kidRequest.getConfirmedAt()));
                    }
                }
            };
            kidRequestListView.setAdapter(kidRequestsAdapter);
        } else {
            LinearLayout linearLayout = (LinearLayout) viewKidRequestList.findViewById(R.id.ll_no_data_result);
            linearLayout.setVisibility(View.VISIBLE);
            kidRequestListView.setVisibility(View.GONE);
            ((TextView) linearLayout.findViewById(R.id.tv_no_data_label)).setText("没有家长新加入班级的请求");
        }

        if (teacherRequests != null && !teacherRequests.isEmpty()) {
            // Teacher rows reuse the kid-request row layout, hiding the relation label and using
            // the name slot for the teacher.
            teacherRequestsAdapter = new ModelAdapter<TeacherRequest>(this, R.layout.layout_litem_request, teacherRequests) {
                @Override
                protected void bindModelToView(final TeacherRequest teacherRequest, final View view) {
                    if (teacherRequest.getTeacher() != null) {
                        $(view).imageView(R.id.iv_call_phone).setVisibility(View.VISIBLE);
                        $(view).imageView(R.id.iv_call_phone).setOnClickListener(v -> startCallMobileActivity(teacherRequest.getTeacher().getMobile()));
                        // Falls back to the teacher's mobile number when no name is set.
                        $(view).textView(R.id.tv_kid_name).setText(teacherRequest.getTeacher().getName() != null ? teacherRequest.getTeacher().getName() : teacherRequest.getTeacher().getMobile());
                    } else {
                        $(view).textView(R.id.tv_kid_name).setText("");
                        $(view).imageView(R.id.iv_call_phone).setVisibility(View.GONE);
                    }
                    $(view).textView(R.id.tv_parent_relation).setVisibility(View.GONE);
                    $(view).textView(R.id.tv_classname)
                            .setText(getResources().getString(R.string.request_by_class) + ":" + teacherRequest.getClazz().getName());

                    $(view).view(R.id.rl_confirmed)
                            .setVisibility(teacherRequest.getConfirmed() ? View.VISIBLE : View.GONE);
                    $(view).view(R.id.ll_wait_for_confirm)
                            .setVisibility(teacherRequest.getConfirmed() ? View.GONE : View.VISIBLE);

                    if (teacherRequest.getConfirmed()) {
                        $(view).textView(R.id.tv_confirm_by).setText(teacherRequest.getConfirmedBy().getName());
                        $(view).textView(R.id.tv_confirm_at).setText(new SimpleDateFormat("yyyy-MM-dd").format(teacherRequest.getConfirmedAt()));
                        // The confirm button is shown or hidden per state, which keeps recycled rows
                        // from showing a stale button.
                        $(view).textView(R.id.tv_confirm).setVisibility(View.GONE);
                    } else {
                        $(view).textView(R.id.tv_confirm).setVisibility(View.VISIBLE);
                        // Only unconfirmed teacher rows register the listener and wire the confirm
                        // click.
                        RequestService.getInstance().setConfirmListener(new ConfirmedRequestsListener());
                        $(view).textView(R.id.tv_confirm)
                                .setOnClickListener(v -> RequestService.getInstance().confirm(teacherRequest, view));
                    }
                }
            };
            teacherRequestListView.setAdapter(teacherRequestsAdapter);

        } else {
            LinearLayout linearLayout = (LinearLayout) viewTeacherRequestList.findViewById(R.id.ll_no_data_result);
            linearLayout.setVisibility(View.VISIBLE);
            teacherRequestListView.setVisibility(View.GONE);
            ((TextView) linearLayout.findViewById(R.id.tv_no_data_label)).setText("没有老师新加入班级的请求");
        }

        // Order here defines the page indices used by selectPagerTo and selectRadioButtonTo.
        requestsListViews.add(viewKidRequestList);
        requestsListViews.add(viewTeacherRequestList);
        // Installs a new adapter so the pager drops the old page views and shows the freshly built
        // ones.
        initAdapter();
    }


    /*
    请求确认后更新对应列表项和未读标记
    */
    private void confirmedRequests(ClassRequest confirmedRequest, View view) {
        if (confirmedRequest != null) {
            new ViewQuery(view).view(R.id.rl_confirmed).setVisibility(confirmedRequest.getConfirmed() == true ? View.VISIBLE : View.GONE);
            new ViewQuery(view).view(R.id.ll_wait_for_confirm).setVisibility(View.GONE);
            // The confirmer is shown by name, or by mobile number when the name is null.
            new ViewQuery(view).textView(R.id.tv_confirm_by).setText(confirmedRequest.getConfirmedBy().getName() != null ? confirmedRequest.getConfirmedBy().getName() : confirmedRequest.getConfirmedBy().getMobile());
            new ViewQuery(view).textView(R.id.tv_confirm_at).setText(new SimpleDateFormat("yyyy-MM-dd").format(confirmedRequest.getConfirmedAt()));

            // The badges are recomputed from the service's current lists rather than by counting
            // locally, so they match whatever the service holds after confirming.
            List<KidRequest> kidRequests = RequestService.getInstance().getKidRequests();
            List<TeacherRequest> teacherRequests = RequestService.getInstance().getTeacherRequests();
            teacherNumber.setVisibility(teacherRequests.size() > 0 ? View.VISIBLE : View.GONE);
            parentNumber.setVisibility(kidRequests.size() > 0 ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * ACTION_CALL with a tel: URI places the call directly instead of opening the dialer, which
     * Android allows only with the call-phone permission.
     */
    final void startCallMobileActivity(String mobile) {
        Uri uri = Uri.parse("tel:" + mobile);
        Intent intent = new Intent(Intent.ACTION_CALL, uri);
        startActivity(intent);
    }

    /**
     * Runs after initView and initData so the radio group and pager already exist when listeners
     * attach.
     */
    private void initListener() {
        selectSegmentedGroup.setOnCheckedChangeListener(checkedChangeListener);
        confirmViewPager.setOnPageChangeListener(new ListPageChangeListener());
    }

    private void selectPagerTo(int position) {
        confirmViewPager.setCurrentItem(position);
    }

    /**
     * Any position other than 0 selects the teacher button, so the pager's two pages map to the
     * two buttons.
     */
    private void selectRadioButtonTo(int position) {
        if (position == 0) {
            selectSegmentedGroup.check(R.id.rb_request_parent);
        } else {
            selectSegmentedGroup.check(R.id.rb_request_teacher);
        }
    }

    private void initAdapter() {
        confirmViewPager.setAdapter(new ListPagerAdapter());
    }

    private void initView() {
        selectSegmentedGroup = (SegmentedGroup) findViewById(R.id.sg_select);
        requestParentRadioButton = (RadioButton) findViewById(R.id.rb_request_parent);
        requestTeacherRadioButton = (RadioButton) findViewById(R.id.rb_request_teacher);
        confirmViewPager = (ViewPager) findViewById(R.id.vp_confirm_list);
        teacherNumber = (ImageView) findViewById(R.id.iv_unread);
        parentNumber = (ImageView) findViewById(R.id.iv_unreadparent);
        // Starts on the parent tab, matching pager page 0.
        selectSegmentedGroup.check(R.id.rb_request_parent);
    }

    /**
     * Called from outside to reload; does nothing while the activity flag is false.
     */
    public void refreshConfirmRequestsList() {
        if (activity)
            getServiceWorkerManager().load();
    }

    @Override
    public void loadInBackground() throws Exception {
        RequestService.getInstance().load();
        initData();
    }

    private class ListPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        /**
         * Keeps the radio group in step when the user swipes between pages.
         */
        @Override
        public void onPageSelected(int i) {
            LogDog.i(i);
            selectRadioButtonTo(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }

    /**
     * Serves the two prebuilt views from requestsListViews; the page object is the view itself, so
     * identity is enough for isViewFromObject.
     */
    private class ListPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Fixed at two pages, matching the two entries added in refreshView.
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the prebuilt view and returns it as the page key; nothing is inflated here.
            container.addView(requestsListViews.get(position));
            return requestsListViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view from the container but keeps it in the list, so the same instance
            // is added back when the page is instantiated again.
            container.removeView(requestsListViews.get(position));
        }
    }

    /**
     * Bridges RequestService's confirm callbacks back into this activity.
     */
    class ConfirmedRequestsListener implements RequestService.ConfirmListener {
        public ConfirmedRequestsListener() {
        }

        @Override
        public void UpdateUi(final ClassRequest kidRequest, final View confirmView) {
            confirmedRequests(kidRequest, confirmView);
        }

        @Override
        public void CatchException(final Exception e) {
            // Errors are moved to the UI thread before catchException handles them.
            runOnUiThread(() -> catchException(e));

        }


    }
}
