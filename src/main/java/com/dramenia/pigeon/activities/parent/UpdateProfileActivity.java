/*
 * Edits the signed-in parent's profile and their first kid. loadInBackground looks up the parent
 * by the user's username, caches it on the shared UserService user, finds the first kid's classes,
 * and posts refreshView to fill the form. submitInBackground reads the form into modelHolder,
 * uploads any new avatar, saves the kid under the id of the cached kid and the user, then returns
 * to the main tab. Submitting relies on the parent cached during loading.
 */
package com.dramenia.pigeon.activities.parent;

import android.os.Bundle;
import android.view.KeyEvent;

import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Gender;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.User;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.ImageService;
import com.dramenia.pigeon.services.KidService;
import com.dramenia.pigeon.services.ParentService;
import com.dramenia.pigeon.services.UserService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UpdateProfileActivity extends ProfileActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getServiceWorkerManager().load();
	}

	@Override
	public void loadInBackground() throws Exception {
		User user = UserService.getInstance().getUser();

		ParentService parentService = new ParentService();
		// The username is used as the mobile number to search by; only the first match is used,
		// and an empty result makes get(0) throw.
		List<Parent> parentList = parentService.searchByMobile(user.getUsername());
		
		final Parent parent = parentList.get(0);
		// Caching the parent on the shared user lets submitInBackground read the kid id from it
		// later.
		UserService.getInstance().getUser().setParent(parent);
		
		ClassService service = new ClassService();
		// Only the first kid is considered, here and in refreshView.
		final List<Clazz> clazzs = service.findClassByKid(parent.getKids().get(0).getId());
		
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				refreshView(parent, clazzs);
			}
		});
	}
	
	private void refreshView(Parent parent,List<Clazz> clazzs) {
		kidNameEditText.setText(parent.getKids().get(0).getName());
    	
    	if(parent.getRelationship() != null)
    		relationshipTextView.setText(parent.getRelationship().getText());
    	
    	if(parent.getKids().get(0).getBirthdate() != null)
        	birthDateTextView.setText(mFormat.format(parent.getKids().get(0).getBirthdate()));
    	
    	// A kid with no gender recorded leaves the switch as it is.
    	if(parent.getKids().get(0).getGender() != null && parent.getKids().get(0).getGender().getText() != null)
    		genderSwitch.setChecked(parent.getKids().get(0).getGender().getText().equals(Gender.boy().getText()));
    	modelHolder.setParent(parent);
    	
    	// modelHolder's kid is set only when at least one class is found.
    	if(clazzs != null && !clazzs.isEmpty())
    	{
	    	// Each name gets a leading space, so classes "A" and "B" give " A B". Schools go
	    	// through a HashSet, so two classes at one school show it once, in no fixed order.
	    	String clazzsName = "";
	    	String schoolsName = "";
	    	Set<String> schoolSet = new HashSet<String>();
	    	for (Clazz clazz : clazzs) {
	    		clazzsName += " " + clazz.getName();
	    		schoolSet.add(clazz.getSchool().getName());
			}
	    	
	    	for (String school : schoolSet) {
	    		schoolsName += " " + school;
			}
    		classnameTextView.setText(clazzsName);
    		schoolnameTextView.setText(schoolsName);
    		modelHolder.setParent(parent);
    		modelHolder.setKid(parent.getKids().get(0));
    	}
	}

	@Override
	protected void bindModelToView() {
		super.bindModelToView();

		User user = UserService.getInstance().getUser();
		nameEditText.setText(user.getName());
		// Puts the cursor after the existing name.
		nameEditText.setSelection(nameEditText.length());

		mobileTextView.setText(user.getUsername());
	}
	
	@Override
	public void submitInBackground() throws Exception {
		//Update Model
		updateModelFromView();
		
		ImageService imageUpload = new ImageService();
		if(avatarFile != null)
		{
			String url = imageUpload.upload(avatarFile.toOnCreatePath());
			modelHolder.getUser().setAvatar(AppConfig.photoUrl + url);
		}
		KidService kidService = new KidService();
		// The kid id comes from the parent cached in loadInBackground, so the update targets the
		// loaded kid.
		modelHolder.getKid().setId(UserService.getInstance().getUser().getParent().getKids().get(0).getId());
		kidService.update(modelHolder.getKid());
		
		UserService.getInstance().update(modelHolder.getUser());
		
		// Returns to the main tab 300 ms after both saves finish.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				backToMainTabActivity();
			}
		}, 300L);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

}
