/*
 * Previews a post passed in the intent under "post", loads the available classes through
 * ClassListLoader into a grid, and lets the user pick the classes to send it to. Grid taps, the
 * check-all toggle and the adapter's item binding all read or change selectedClassList, and
 * submitPost copies that selection into the post. The action bar's send button calls submitPost,
 * which hands the work to the service worker manager. submitInBackground stores the reply in
 * result, and onSubmitted either reports failure or opens SharePostActivity with it. onCreate must
 * run initData before initViews, because the views read post and user.
 */
package com.dramenia.pigeon.activities.teacher;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.BaseActivity;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Post;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.PostService;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.utils.LogDog;
import com.dramenia.pigeon.utils.ModelAdapter;
import com.dramenia.pigeon.utils.ModelLoader;
import com.dramenia.pigeon.views.ViewQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class PreviewPostActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<List<Clazz>>,
		AdapterView.OnItemClickListener {
	private Post post;
	/**
	 * Written by submitInBackground and read by onSubmitted; null means the send failed.
	 */
	private Post result;
	private User user;

	private ModelLoader<List<Clazz>, String> modelLoader;

	/**
	 * Keyed by class id, so selecting the same class twice keeps a single entry.
	 */
	private Hashtable<Integer, Clazz> selectedClassList = new Hashtable<Integer, Clazz>();

	private GridView classesGridView;
	private TextView messageContentTextView, usernameTextView, sentAtTextView,allNameTextView;
	private LinearLayout checkAllLinearLayout;
	private ImageView selectImageView;
	private PostService service = new PostService();
	
	/**
	 * True means the next tap on the check-all row selects every class; false means it clears the
	 * selection.
	 */
	private Boolean CheckAll=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_preview);
		initData();
		initActionBar();
		initViews();
		initListeners();
		// Runs last, because initLoader calls onCreateLoader, which returns the modelLoader field
		// that this step assigns.
		initModelLoader();
	}

	private void initActionBar() {
		customizeActionBar().setRightButtonText(R.string.send_post).setRightButtonClickListener(v -> submitPost())
				.show();
	}

	private void initData() {
		post = (Post) getIntent().getSerializableExtra("post");
		System.out.println(post.getMessage());
		user = UserService.getInstance().getUser();
	}

	private void initViews() {
		messageContentTextView = (TextView) findViewById(R.id.tv_message_content);
		messageContentTextView.setText(post.getMessage());
		final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);

		// Deferred until after layout, because getLineCount returns 0 before the text has been
		// laid out.
		messageContentTextView.post(new Runnable() {
			@Override
			public void run() {
				LogDog.i(messageContentTextView.getLineCount() + "");

				// A message of 7 or more lines enables the scroll bar; 6 or fewer leaves it as the
				// layout set it.
				if (messageContentTextView.getLineCount() > 6)
					scrollView.setVerticalScrollBarEnabled(true);
			}
		});
		usernameTextView = (TextView) findViewById(R.id.tv_username);
		usernameTextView.setText(user.getName());
		classesGridView = (GridView) findViewById(R.id.gv_classes);
		sentAtTextView = (TextView) findViewById(R.id.tv_sentAt);
		sentAtTextView.setText(sentAtFormat(post.getSentAt()));
		if (user.getAvatar() != null && !user.getAvatar().isEmpty()) {
			new ViewQuery(findViewById(R.id.iv_author_avatar)).roundedImageView(R.id.iv_author_avatar,
					user.getAvatar(), getResources().getDimensionPixelSize(R.dimen.icon_xlarge));
		}
		checkAllLinearLayout = (LinearLayout) findViewById(R.id.ll_check_all);
		selectImageView = (ImageView) findViewById(R.id.iv_select);
		allNameTextView = (TextView) findViewById(R.id.tv_all_name);
	}

	private static String sentAtFormat(Date sentAt) {
		// Year-month-day followed by 24-hour hour:minute:second.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(sentAt);
	}

	private void initListeners() {
		classesGridView.setOnItemClickListener(this);
	}

	private void initModelLoader() {
		modelLoader = new ClassListLoader(this, this);
		getLoaderManager().initLoader(0, null, this);
	}

	private void submitPost() {
		// With nothing selected, only a toast is shown and nothing is sent.
		if (selectedClassList.size() == 0) {
			showMessageToast("请选择要发送通知的班级");
		} else {
			ArrayList<Clazz> classes = new ArrayList<>();
			// Classes are collected in Hashtable enumeration order, not grid order.
			Enumeration<Integer> selectedClassEnumeration = selectedClassList.keys();
			while (selectedClassEnumeration.hasMoreElements()) {
				classes.add(selectedClassList.get(selectedClassEnumeration.nextElement()));
			}
			post.setClasses(classes);
			post.setAuthor(UserService.getInstance().getUser());
			// The actual send happens in submitInBackground below.
			getServiceWorkerManager().submit();
		}
	}

	public Loader<List<Clazz>> onCreateLoader(int id, Bundle args) {
		return modelLoader;
	}

	@Override
	public void onLoadFinished(Loader<List<Clazz>> loader, List<Clazz> data) {
		// Each item is drawn checked or unchecked according to whether its id is in
		// selectedClassList, so setting the adapter again redraws every check mark from the
		// current selection.
		final ListAdapter adapter = new ModelAdapter<Clazz>(this, R.layout.layout_classes_gridview_item, data) {
			@Override
			protected void bindModelToView(final Clazz model, View view) {

				$(view).textView(R.id.tv_class_name).setText(model.getName());
				System.out.println(model.getName());
				if (selectedClassList != null || !selectedClassList.isEmpty()) {
					if (selectedClassList.containsKey(model.getId())) {
						((ImageView) view.findViewById(R.id.iv_class_checked))
								.setImageResource(R.drawable.ic_checked_18x18);
						$(view).textView(R.id.tv_class_name)
								.setTextColor(getResources().getColor(R.color.font_blue_link));
					} else {
						((ImageView) view.findViewById(R.id.iv_class_checked))
								.setImageResource(R.drawable.ic_check_18x18);
						$(view).textView(R.id.tv_class_name)
								.setTextColor(getResources().getColor(R.color.font_secondary));
					}
				}

			}
		};

// Lists of 9 classes or fewer get no vertical scroll bar.
if(data.size()<=9)
	classesGridView.setVerticalScrollBarEnabled(false);
		classesGridView.setAdapter(adapter);

		// The listener keeps this load's list and adapter, so check-all can only act after the
		// first load has finished.
		checkAllLinearLayout.setOnClickListener(v -> checkAll(data, adapter));
		

	}

	@Override
	public void onLoaderReset(Loader<List<Clazz>> loader) {
	}

	// Toggles between selecting every class and clearing the selection
	private void checkAll(List<Clazz> data, ListAdapter adapter) {
		
		if (CheckAll) {
			for (Clazz clazz : data) {
				// Already-selected classes are skipped, so entries added by earlier grid taps stay
				// as they are.
				if (!selectedClassList.containsKey(clazz.getId()))
					selectedClassList.put(clazz.getId(), clazz);
			}
			
			selectImageView.setImageResource(R.drawable.ic_checked_18x18);
			allNameTextView.setTextColor(getResources().getColor(R.color.font_blue_link));
			
			// Setting the adapter again rebinds the visible items so they show the new
			// all-selected state.
			classesGridView.setAdapter(adapter);

			CheckAll=false;
		} else {
			selectImageView.setImageResource(R.drawable.ic_check_18x18);
			allNameTextView.setTextColor(getResources().getColor(R.color.font_secondary));
			// Clearing the selection before resetting the adapter makes every item rebind as
			// unchecked.
			selectedClassList.clear();
			CheckAll=true;
			
			classesGridView.setAdapter(adapter);
		}
		
		

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The class is taken from the adapter by position, so it matches the tapped cell.
		Clazz clazz = (Clazz) parent.getAdapter().getItem(position);
		// Tapping toggles the class. Only the tapped view is restyled here, not the whole grid,
		// and the map is kept in step with it.
		if (selectedClassList.containsKey(clazz.getId())) {
			((ImageView) view.findViewById(R.id.iv_class_checked)).setImageResource(R.drawable.ic_check_18x18);
			((TextView) view.findViewById(R.id.tv_class_name)).setTextColor(getResources().getColor(R.color.font_secondary));
			selectedClassList.remove(clazz.getId());
		} else {
			((ImageView) view.findViewById(R.id.iv_class_checked)).setImageResource(R.drawable.ic_checked_18x18);
			((TextView) view.findViewById(R.id.tv_class_name)).setTextColor(getResources().getColor(R.color.font_blue_link));
			selectedClassList.put(clazz.getId(), clazz);
		}
	}

	@Override
	public void submitInBackground() throws Exception {
		super.submitInBackground();
		// The reply is kept in result for onSubmitted; a null reply is later treated as a failed
		// send.
		result = service.send(post);
	}

	@Override
	public void onError(Exception exception) {
		super.onError(exception);
		// Shown on top of whatever the base class does with the error.
		showMessageToast("通知发送失败");
	}

	@Override
	public void onSubmitted() {
		super.onSubmitted();

		if (result == null) {
			showMessageToast("通知发送失败");
		} else {
			// The selected classes are copied onto the returned post, so SharePostActivity
			// receives the classes chosen here.
			result.setClasses(post.getClasses());
			startSharePostActivity(result);
		}
	}

	private void startSharePostActivity(Post result) {
		Intent intent = new Intent(this, SharePostActivity.class);
		intent.putExtra("post", result);
		startActivity(intent);
	}
}
