/*
 * Sends a teacher's class request to the teacher service, either to submit it or to confirm it,
 * and then overwrites this object's fields with the request the service returns, so callers
 * holding this reference see the returned state.
 */
package com.dramenia.pigeon.models;

import com.dramenia.pigeon.services.TeacherService;

public class TeacherRequest extends ClassRequest {

    private Teacher teacher;

    public TeacherRequest() {

    }

    public void setTeacher(Teacher teacher) {
        this.teacher = teacher;
    }

    public Teacher getTeacher() {
        return teacher;
    }

    @Override
    public void submit() throws Exception {
        TeacherService teacherService = new TeacherService();
        TeacherRequest teacherRequest = teacherService.submitRequest(this);
        updateModel(teacherRequest);
    }

    @Override
    public void confirm() throws Exception {
        TeacherService teacherService = new TeacherService();
        TeacherRequest teacherRequest = teacherService.confirm(this);
        updateModel(teacherRequest);
    }

    /**
     * If the service call throws, this is never reached and the object keeps its old values;
     * teacher, class, confirmation data, request time and id are all replaced.
     */
    private void updateModel(TeacherRequest teacherRequest) {
        this.teacher = teacherRequest.getTeacher();
        super.setClazz(teacherRequest.getClazz());
        super.setConfirmed(teacherRequest.getConfirmed());
        super.setConfirmedBy(teacherRequest.getConfirmedBy());
        super.setConfirmedAt(teacherRequest.getConfirmedAt());
        super.setRequestedAt(teacherRequest.getRequestedAt());
        super.setId(teacherRequest.getId());
    }

}
