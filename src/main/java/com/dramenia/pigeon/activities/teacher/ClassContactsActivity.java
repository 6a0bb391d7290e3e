/*
 * Teacher-side class contacts screen: it loads a class's teachers and parents in the background,
 * then keeps the action bar in step with an editing mode. The editor field picks between the 编辑
 * and 完成 buttons. When the screen is opened with isFromCreateClassActivity, it shows a 跳过 button
 * instead and sets back to false, so the back key no longer redirects to the class list. Entering
 * or leaving edit mode swaps in a fresh ContactAdapter and redraws the bar through editorBar. The
 * add-teacher and add-parent buttons clear PigeonApplication.contactsStatus and forward the class
 * and the current member lists.
 */
package com.dramenia.pigeon.activities.teacher;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.chat.PigeonApplication;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Model;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.services.ContactService;
import com.dramenia.pigeon.services.RequestService;

import java.util.ArrayList;
import java.util.List;

public class ClassContactsActivity extends
		com.dramenia.pigeon.activities.ClassContactsActivity {

	/**
	 * 适配器
	 */
	private ContactAdapter adapter;
	/**
	 *是否是编辑模式(显示完成)
	 */
	private Boolean editor = false;
	/**
	 * 是否能点击不动返回键
	 */
	private Boolean back = true;

	@Override
	protected void initActionBar() {

		addTeacherButton = (Button) findViewById(R.id.btn_addTeacher);
		addParentButton = (Button) findViewById(R.id.btn_addParent);

		addParentButton.setOnClickListener(v -> startAddParentByMobileActivity());
		addTeacherButton.setOnClickListener(v -> startAddTeacherByMobileActivity());
		View view = findViewById(R.id.view_divider);
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_view);

		// The divider and the ll_view row holding both add buttons are made visible here, because
		// this teacher screen shows them.
		view.setVisibility(View.VISIBLE);
		linearLayout.setVisibility(View.VISIBLE);

		editorBar();
		// classCounts is keyed by class id and holds the number of pending join requests. For a
		// count of 3 the banner reads 有3个… and is visible. A count of 0, or a class that is not in
		// the map, hides it.
		if ((RequestService.getInstance().classCounts)
				.containsKey(clazz.getId())) {
			int i = ((RequestService.getInstance().classCounts)).get(clazz
					.getId());
			newJoinTextView.setVisibility(i>0?View.VISIBLE:View.GONE);
			newJoinTextView.setText("有" + i + "个新加入的老师或家长待审核，去看看>>");
		} else {
			newJoinTextView.setVisibility(View.GONE);
		}
		newJoinTextView.setOnClickListener(v -> startRequestsActivity());
	}

	/**
	 * 编辑器
	 */

	private void editorBar() {

		// In the class-creation flow the left button is hidden. 跳过 opens MainTabActivity by action
		// string and package category, with NEW_TASK|CLEAR_TASK, so the creation screens do not
		// stay in the task.
		if (getIntent().getBooleanExtra("isFromCreateClassActivity", false)) {
			back = false;
			customizeActionBar()
					.setLeftButtonVisibility(View.INVISIBLE)
					.setRightButtonText("跳过")
					.setRightButtonClickListener(v -> {
                        Intent intent = new Intent(
                                "com.dramenia.pigeon.MainTabActivity");
                        intent.addCategory(getPackageName());
                        intent
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }).setTitle(clazz.getName()).show();
		} else {
			// editor true means the list is being edited, so the right button reads 完成 and calls
			// editorSave(false, "false"). Otherwise 编辑 calls editorSave(true, "true"). In both
			// modes the left button returns to MyClassListActivity with CLEAR_TOP.
			if (editor) {
				customizeActionBar()
						.setRightButtonText("完成")
						.setRightButtonClickListener(v -> editorSave(false, "false"))
						.setLeftButtonClickListener(v -> {
                            Intent intent = new Intent(
                                    ClassContactsActivity.this,
                                    MyClassListActivity.class);
                            intent
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }).setTitle(clazz.getName()).show();
			} else {
				customizeActionBar()
						.setRightButtonText("编辑")
						.setRightButtonClickListener(v -> editorSave(true, "true"))
						.setLeftButtonClickListener(v -> {
                            Intent intent = new Intent(
                                    ClassContactsActivity.this,
                                    MyClassListActivity.class);
                            intent
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }).setTitle(clazz.getName()).show();
			}
			// The CreateClass toast is only checked outside the creation flow.
			if (getIntent().getBooleanExtra("CreateClass", false)) {
				Toast.makeText(ClassContactsActivity.this,
						"创建班级成功\n快去添加家长和老师到班级吧！", Toast.LENGTH_LONG)
						.show();
			}
		}

	}

	/**
	 * 编辑方法
	 * 
	 * @param editor
	 * @param editingState
	 */

	private void editorSave(Boolean editor, String editingState) {
		// 执行删除方法的适配器
		adapter = new ContactAdapter(this,
				R.layout.activity_class_contacts, editingState);
		// A new adapter is set on every toggle, so the list rebuilds with the new editing flag.
		stickyListView.setAdapter(adapter);
		this.editor = editor;
		if (!editor) {
			// tagForAnim is reset only when leaving edit mode; entering edit mode leaves it
			// unchanged.
			this.tagForAnim = editor;
		}
		editorBar();
	}

	private void startRequestActivity() {
		Intent intent = new Intent(this, AddMemberActivity.class);
		intent.putExtra("clazz", clazz);
		intent.putExtra("teachers", teachers);
		intent.putExtra("parents", parents);
		startActivity(intent);
	}

	protected void startAddParentByMobileActivity() {
		// contactsStatus is cleared before each add screen opens.
		PigeonApplication.contactsStatus.clear();
		Intent intent = new Intent(this, AddParentByMobileActivity.class);
		intent.putExtra("clazz", clazz);
		intent.putExtra("teachers", teachers);
		intent.putExtra("parents", parents);
		intent.putExtra("users", usersList);
		intent.putExtra("isFromCreateClassActivity",
				getIntent().getBooleanExtra("isFromCreateClassActivity", false));
		startActivity(intent);
	}

	protected void startAddTeacherByMobileActivity() {
		PigeonApplication.contactsStatus.clear();
		Intent intent = new Intent(this, AddTeacherByMobileActivity.class);
		intent.putExtra("clazz", clazz);
		intent.putExtra("teachers", teachers);
		intent.putExtra("parents", parents);
		intent.putExtra("users", usersList);
		intent.putExtra("isFromCreateClassActivity",
				getIntent().getBooleanExtra("isFromCreateClassActivity", false));
		startActivity(intent);
	}

	public void startRequestsActivity() {
		Intent intent = new Intent(this, ConfirmRequestsActivity.class);
		startActivity(intent);
	}

	@Override
	public void loadInBackground() throws Exception {
		// refreshActionBar runs on the UI thread and forces non-edit mode before the data loads.
		runOnUiThread(() -> refreshActionBar());
		ArrayList<Teacher> teachers = new ArrayList<Teacher>();
		ArrayList<Parent> parents = new ArrayList<Parent>();
		Clazz clazz = (Clazz) getIntent().getSerializableExtra("clazz");
		ContactService contactService = new ContactService();
		try {
			ArrayList<Teacher> classTeachers = (ArrayList<Teacher>) contactService
					.findTeacherByClass(clazz.getId());
			for (Teacher teacher : classTeachers) {
				// Members whose mobile equals "" are dropped. A null mobile passes, since
				// "".equals(null) is false.
				if (!"".equals(teacher.getMobile())) {
					teachers.add(teacher);
				}
			}
			List<Parent> classParents = contactService.findParentByClass(clazz
					.getId());
			for (Parent parent : classParents) {
				if (!"".equals(parent.getMobile())) {
					parents.add(parent);
				}
			}
			// The fields are replaced only after both lists are built, and only then is
			// refreshView posted to the handler. If either service call throws, the old lists stay
			// and catchException receives the error.
			this.teachers = teachers;
			this.parents = parents;
			mHandler.post(() -> refreshView());
		}catch (Exception e){
			catchException(e);
		}
	}

	private void refreshActionBar() {
		this.editor = false;
		editorBar();

	}

	/**
	 * 当删除班级中老师或者家长成功后的回调方法
	 * 
	 * @param model
	 *            要删除的老师或者家长
	 */
	@Override
	protected void didDeleteUserInClassSucceed(Model model) {
		// Any model that is not a Teacher is cast to Parent. It is removed from the matching list
		// and the adapter from editorSave is notified.
		if (model instanceof Teacher) {
			Teacher teacher = (Teacher) model;
			teachers.remove(teacher);
			adapter.notifyDataSetChanged();
		} else {
			Parent parent = (Parent) model;
			parents.remove(parent);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When back is true, the back key also starts MyClassListActivity with CLEAR_TOP and then
		// still falls through to super. The default back handling therefore runs as well.
		if (keyCode == KeyEvent.KEYCODE_BACK && back) {
			Intent intent = new Intent(this, MyClassListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		return super.onKeyDown(keyCode, event);
	}

}
