/*
 * Shows the profile form pre-filled with a class picked from a ClassRequest passed in the intent,
 * then submits a join request for that class. bindModelToView stores the class, with its school
 * attached, in modelHolder. submitInBackground uploads any new avatar, sends the request, and
 * saves the returned parent and kid on the user before opening the success screen.
 */
package com.dramenia.pigeon.activities.parent;

import android.os.Bundle;
import android.view.KeyEvent;

import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.ClassRequest;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Kid;
import com.dramenia.pigeon.models.KidRequest;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.School;
import com.dramenia.pigeon.services.ImageService;
import com.dramenia.pigeon.services.KidService;
import com.dramenia.pigeon.services.UserService;

import java.util.ArrayList;
import java.util.List;

public class SubmitRequestWithProfileActivity extends ProfileActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void bindModelToView() {
		super.bindModelToView();
		
		// Expects a ClassRequest under the "request" extra; if it is absent the cast gives null
		// and the next line throws a NullPointerException.
		ClassRequest request = (ClassRequest) getIntent().getSerializableExtra("request");
		Clazz clazz = request.getClazz();
		School school = request.getSchool();
		// The school is attached to the class before it goes into modelHolder, so the class sent
		// in submitInBackground carries its school.
		clazz.setSchool(school);
		modelHolder.setClazz(clazz);
		
		classnameTextView.setText(clazz.getName());
    	schoolnameTextView.setText(school.getName());
		
	}
	
	@Override
	public void submitInBackground() throws Exception {
		ImageService imageUpload = new ImageService();
		// avatarFile is set only when a new avatar was picked; without it the stored avatar URL is left
		// as it is.
		if(avatarFile != null)
		{
			String url = imageUpload.upload(avatarFile.toOnCreatePath());
			modelHolder.getUser().setAvatar(AppConfig.photoUrl + url);
		}
		
		
		//Update Model
		updateModelFromView();
		KidService kidService = new KidService();
		// The response's parent replaces the user's parent, and its kids list is rebuilt to hold
		// only the kid returned with this request.
		KidRequest response = kidService.submitRequest(modelHolder.getClazz(),modelHolder.getKid(),modelHolder.getParent());
		List<Kid> list = new ArrayList<Kid>();
		list.add(response.getKid());
		Parent parent  = response.getRequestedBy();
		parent.setKids(list);
		modelHolder.getUser().setParent(parent);
		UserService.getInstance().update(modelHolder.getUser());
		
		
		// The success screen is started through mHandler rather than directly from the background
		// work.
		mHandler.post(()->{
			startRequestSuccessActivity();
		});
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

}
