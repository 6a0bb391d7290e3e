/*
 * Parent class list screen. It loads the parent's classes and parent record in the background,
 * shows a join button when there are no classes, and opens the school or class picker with a
 * KidRequest built from the parent's first kid. Tapping a class opens its contacts, while a null
 * item opens the class picker. Both picker methods read the parent field set during loading, so
 * they need loading to have finished.
 */
package com.dramenia.pigeon.activities.parent;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.dramenia.pigeon.activities.PickSchoolActivity;
import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.KidRequest;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.services.ClassService;
import com.dramenia.pigeon.services.ParentService;
import com.dramenia.pigeon.services.UserService;

import java.util.ArrayList;
import java.util.List;

public class MyClassListActivity extends com.dramenia.pigeon.activities.MyClassListActivity {

  /**
   * Starts empty and is replaced by the loaded list; startPickClassActivity puts it into the
   * request.
   */
  private List<Clazz> clazzList = new ArrayList<Clazz>();
  private Parent parent;

  @Override
  protected void initActionBar() {

    this.customizeActionBar().setRightButtonVisibility(View.INVISIBLE).show();
  }

  @Override
  public void loadInBackground() throws Exception {
    super.loadInBackground();

    ClassService classService = new ClassService();
    clazzList = classService.findClassByParent();

    ParentService parentService = new ParentService();
    // Searches parents by the logged-in username used as the mobile number and takes the first
    // match; an empty result throws here.
    parent = parentService.searchByMobile(UserService.getInstance().getUser().getUsername()).get(0);

    // The button update runs on the UI thread and the list refresh goes through the handler; both
    // use the loaded list.
    runOnUiThread(() -> newJoinButton(clazzList));
    mHandler.post(() -> refreshView(clazzList));
  }

  private void newJoinButton(List<Clazz> classes) {
    // Only an empty class list shows the join button; otherwise its visibility is left as it was.
    if (classes.isEmpty()) {
      newjoinButton.setVisibility(View.VISIBLE);
      newjoinButton.setText("加入新班级");
    }
  }

  @Override
  protected void startPickSchoolActivity() {
    Intent intent = new Intent();
    intent.setAction("com.dramenia.pigeon.PickSchoolActivity");
    intent.addCategory(getPackageName());
    intent.setClass(this, PickSchoolActivity.class);
    KidRequest request = new KidRequest();
    // Only the first kid is used; a parent with no kids throws here.
    request.setKid(parent.getKids().get(0));
    request.setRequestedBy(parent);
    intent.putExtra("request", request);

    startActivity(intent);

  }

  @Override
  protected void startPickClassActivity() {
    Intent intent = new Intent();
    intent.setAction("com.dramenia.pigeon.PickSchoolActivity");
    intent.addCategory(getPackageName());
    intent.setClass(this, PickSchoolActivity.class);
    KidRequest request = new KidRequest();
    request.setKid(parent.getKids().get(0));
    request.setRequestedBy(parent);
    request.setClazzs(clazzList);
    intent.putExtra("request", request);
    // Unlike the school picker request, this one carries the current classes and turns off the
    // create school button.
    intent.putExtra("createSchoolButton", false);

    startActivity(intent);
  }

  @Override
  public void onItemClick
          (AdapterView<?> adapterView, View view, int i, long l) {
    Clazz clazz = (Clazz) adapterView.getAdapter().getItem(i);
    if (clazz == null) {
      startPickClassActivity();
    } else {
      Intent intent = new Intent(
              this, ClassContactsActivity.class);
      intent.putExtra("clazz", clazz);
      startActivity(intent);
    }
  }
}
