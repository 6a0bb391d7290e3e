package com.dramenia.pigeon.activities.teacher;

import android.os.Bundle;

import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.School;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.ImageService;
import com.dramenia.pigeon.services.TeacherService;
import com.dramenia.pigeon.services.UserService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CompleteProfileActivity extends ProfileActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getServiceWorkerManager().load();
	}

	@Override
	public void loadInBackground() throws Exception {
		super.loadInBackground();
		TeacherService teacherService = new TeacherService();
		List<Teacher> teacherList = teacherService.searchByMobile(UserService
				.getInstance().getUser().getUsername());
		// The login opens this screen only when the logged-in mobile matches a teacher.
		final Teacher teacher = teacherList.get(0);
		ClassService classService = new ClassService();
		final List<Clazz> clazzList = classService.findClassByTeacher(teacher);
		// The school shown comes from the first class only; a teacher with no class shows none.
		final School school = clazzList.isEmpty() ? new School() : clazzList.get(0).getSchool();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				refreshView(clazzList, school);
			}
		});
	}

	private void refreshView(List<Clazz> clazzList, School school) {
		String clazzsName = "";
		Set<School> set = new HashSet<School>();
		for (Clazz clazz : clazzList) {
			// Each name is prefixed with a space, so two classes "A" and "B" give " A B" with a
			// leading space.
			clazzsName = clazzsName + " " + clazz.getName();
		}
		classesNameTextView.setText(clazzsName);
		schoolNameTextView.setText(school.getName());
	}

	@Override
	protected void bindModelToView() {
		super.bindModelToView();
		final Teacher teacher = modelHolder.getTeacher();
		if (teacher != null) {
			mobileTextView.setText(UserService.getInstance().getUser()
					.getUsername());
		}
	}

	@Override
	public void submitInBackground() throws Exception {
		updateModelFromView();
		User user = UserService.getInstance().getUser();
		ImageService imageUpload = new ImageService();
		// avatarFile is non-null only after an image was chosen; then the avatar becomes photoUrl plus
		// the returned path, otherwise it stays unchanged.
		if (avatarFile != null) {
			String url = imageUpload.upload(avatarFile.toOnCreatePath());
			user.setAvatar(AppConfig.photoUrl + url);
		}
		user.setTeacher(modelHolder.getTeacher());
		// The main tab opens only after the update returns; an exception thrown here stops the
		// navigation.
		UserService.getInstance().update(user);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				startMainTabActivity();
			}
		});
	}

}
