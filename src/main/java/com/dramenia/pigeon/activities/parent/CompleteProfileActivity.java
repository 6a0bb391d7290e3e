/*
 * Parent-side profile completion screen built on ProfileActivity. After the base load, the
 * background load fetches the first kid's classes and posts their names and school to the view,
 * while bindModelToView fills the parent and first-kid fields from the model holder. Submitting
 * copies the view into the model and uploads a newly picked avatar. It then updates the user
 * together with its parent, updates the kid under the first kid's id, and opens the main tab
 * screen.
 */
package com.dramenia.pigeon.activities.parent;

import android.os.Bundle;
import android.view.KeyEvent;

import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Gender;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.School;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.ImageService;
import com.dramenia.pigeon.services.KidService;
import com.dramenia.pigeon.services.UserService;
import com.dramenia.pigeon.utils.LogDog;

import java.util.List;

/**
 * 家长端完善信息页面
 */
public class CompleteProfileActivity extends ProfileActivity {
    private void initLoader() { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getServiceWorkerManager().load();
    }

    @Override
    public void loadInBackground() throws Exception {
        super.loadInBackground();
        Parent parent = modelHolder.getParent();
        School school;
        ClassService classService=new ClassService();
        // Only the first kid is used (an empty kid list throws here), and the school is taken
        // from its first class; a kid in no class shows none.
        List<Clazz> clazzList= classService.findClassByKid(parent.getKids().get(0).getId());
        school=clazzList.isEmpty() ? new School() : clazzList.get(0).getSchool();
        mHandler.post(() -> refreshView(clazzList,school));
    }

    private void refreshView(List<Clazz> clazzList, School school) {
        // Each name is added with a leading space, so classes "A" and "B" show as " A B", and no
        // classes leaves the text empty.
        String clazzsName="";
        for(Clazz clazz :clazzList){
           clazzsName+=" "+clazz.getName();
        }
        classnameTextView.setText(clazzsName);
        schoolnameTextView.setText(school.getName());
    }

    @Override
    protected void bindModelToView() {
        super.bindModelToView();

        // Fields are filled only when a parent exists, and kid fields only when it has a kid.
        if (modelHolder.getParent() != null) {
            parent = modelHolder.getParent();
            nameEditText.setText(parent.getName());
            relationshipTextView.setText(parent.getRelationship() != null ? parent.getRelationship().getText() : "");
            mobileTextView.setText(parent.getMobile());
            if (parent.getKids()!=null && !parent.getKids().isEmpty()) {
                kidNameEditText.setText(parent.getKids().get(0).getName());
                // Checked means boy, as ProfileActivity saves it. The switch is only ever set to
                // checked here, never cleared.
                if (parent.getKids().get(0).getGender() != null && Gender.boy().getId().equals(parent.getKids().get(0).getGender().getId())) {
                    genderSwitch.setChecked(true);
                }
                if (parent.getKids().get(0).getBirthdate() != null) {
                    birthDateTextView.setText(mFormat.format(parent.getKids().get(0).getBirthdate()));
                }
            }

        }
    }

    @Override
    public void submitInBackground() throws Exception {
        // View values are copied into the model first, so the upload and both updates use what the
        // user edited.
        updateModelFromView();

        ImageService imageUpload = new ImageService();
        // An upload happens only when a new avatar file was picked; the returned path is prefixed
        // with AppConfig.photoUrl to form the stored avatar URL.
        if (avatarFile != null) {
            String url = imageUpload.upload(avatarFile.toOnCreatePath());
            modelHolder.getUser().setAvatar(AppConfig.photoUrl + url);
        }

        // The parent is attached to the user so the single user update sends both.
        modelHolder.getUser().setParent(modelHolder.getParent());
        // 更新用户信息
        UserService.getInstance().update(modelHolder.getUser());

        // The kid built from the view has no server id, so it takes the first existing kid's id to
        // make the update target that kid; an empty kid list throws here and the update is
        // skipped.
        int id= modelHolder.getParent().getKids().get(0).getId();
        LogDog.i(id);
        // 更新孩子
        modelHolder.getKid().setId(id);
        KidService kidService=new KidService();
        kidService.update(modelHolder.getKid());

        // Navigation is posted only after both updates return; an exception in either one leaves
        // the user on this screen.
        mHandler.post(() -> startMainTabActivity());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }
}
