/*
 * Loads the teachers of the class passed as the "clazz" intent extra, keeps only those whose
 * mobile is not the empty string, and posts a view refresh to the UI thread.
 */
package com.dramenia.pigeon.activities.parent;

import com.dramenia.pigeon.models.Clazz;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.services.ContactService;

import java.util.ArrayList;

public class ClassContactsActivity extends com.dramenia.pigeon.activities.ClassContactsActivity {
    @Override
    public void loadInBackground() throws Exception {
        Clazz clazz = (Clazz) getIntent().getSerializableExtra("clazz");

        ContactService service = new ContactService();
        try {
            ArrayList<Teacher> teachersArrayList= (ArrayList<Teacher>) service.findTeacherByClass(clazz.getId());
            teachers=new ArrayList<>();
            for(Teacher t:teachersArrayList){
                // Only the exact empty string is dropped; a null mobile passes this test and the
                // teacher is kept.
                if(!"".equals(t.getMobile())){
                    teachers.add(t);
                }
            }
            // The teachers field is replaced before the refresh is posted, so refreshView reads
            // the filtered list.
            mHandler.post(() -> refreshView());
        } catch (Exception e) {
            catchException(e);
        }
    }
}
