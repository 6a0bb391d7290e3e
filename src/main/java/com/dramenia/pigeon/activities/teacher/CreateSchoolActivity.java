/*
 * Collects a new school's name, province, city and address and carries the school on to class
 * creation without calling the server. onCreate binds the fields, prefills the name from the
 * incoming request and builds the action bar, whose button runs save. save validates, builds a
 * School from the fields and starts CreateClassActivity with a fresh TeacherRequest given only
 * that school.
 */
package com.dramenia.pigeon.activities.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.dramenia.pigeon.R;
import com.dramenia.pigeon.activities.BaseActivity;
import com.dramenia.pigeon.models.ClassRequest;
import com.dramenia.pigeon.models.School;
import com.dramenia.pigeon.models.TeacherRequest;

public class CreateSchoolActivity extends BaseActivity {

    private EditText schoolNameEditText;
    private EditText provinceEditText;
    private EditText cityEditText;
    private EditText addressEditText;

    /**
     * Built by updateModelFromView on each valid save, as a new object each time.
     */
    private School school;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_school);
        initView();
        initData();
        initActionBar();
    }

    private void initData() {
        // Requires a "request" extra with a non-null school; only its name is copied, and the
        // other fields are not prefilled from it.
        ClassRequest request = (ClassRequest) getIntent().getSerializableExtra("request");
        schoolNameEditText.setText(request.getSchool().getName());
    }

    private void initActionBar() {
        // The left button just finishes, returning to the previous screen.
        customizeActionBar().setLeftButtonClickListener(v -> finish()).setBackgroundTransparent()
                .setRightButtonClickListener(
                        v -> save()).setTitle("创建幼儿园")
                .setRightButtonText("创建")
                .show();
    }

    private void initView() {
        schoolNameEditText = (EditText) findViewById(R.id.et_school_name);
        provinceEditText = (EditText) findViewById(R.id.et_province);
        cityEditText = (EditText) findViewById(R.id.et_city);
        addressEditText = (EditText) findViewById(R.id.et_address);
    }

    private boolean validate() {
        boolean isValid = true;

        // Checks name, province, city, then address, and stops at the first empty one, so each
        // press shows at most one toast; toString is never null, so values of only spaces pass.
        if (schoolNameEditText.getText().toString() == null || schoolNameEditText.getText()
                .toString().equals("")) {
            isValid = false;
            showMessageToast(getResources().getString(R.string.school_name_can_not_empty));
        } else {
            if (provinceEditText.getText().toString() == null || provinceEditText.getText()
                    .toString().equals("")) {
                isValid = false;
                showMessageToast(getResources().getString(R.string.province_can_not_empty));
            } else {
                if (cityEditText.getText().toString() == null || cityEditText.getText().toString()
                        .equals("")) {
                    isValid = false;
                    showMessageToast(getResources().getString(R.string.city_can_not_empty));
                } else {
                    if (addressEditText.getText().toString() == null || addressEditText.getText()
                            .toString().equals("")) {
                        isValid = false;
                        showMessageToast(getResources().getString(R.string.address_can_not_empty));
                    }
                }
            }
        }
        return isValid;
    }

    private void save() {
        if (validate()) {
            // This screen is not finished, so Back from the class screen returns here with the
            // fields still filled.
            updateModelFromView();
            startCreateClassActivity(school);
        }
    }


    @Override
    public void submitInBackground() throws Exception {
        // Only defers to the base class; nothing is submitted from this screen, because the school
        // is sent later inside the class.
        super.submitInBackground();
    }

    private void updateModelFromView() {
        school = new School();
        school.setName(schoolNameEditText.getText().toString());
        school.setProvince(provinceEditText.getText().toString());
        school.setCity(cityEditText.getText().toString());
        school.setAddress(addressEditText.getText().toString());
    }

    private void startCreateClassActivity(final School school) {
        Intent intent = new Intent(this, CreateClassActivity.class);
        // A new request rather than the incoming one, so only the school carries over, under the
        // "request" key that CreateClassActivity's holder looks up.
        TeacherRequest request = new TeacherRequest();
        request.setSchool(school);
        intent.putExtra("request", request);
        startActivity(intent);
    }
}
