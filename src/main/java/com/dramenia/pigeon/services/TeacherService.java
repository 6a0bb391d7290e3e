/*
 * Calls the teacher endpoints and the request lists. Each call returns only after the response
 * arrives, gives back the parsed data and declares Exception.
 */
package com.dramenia.pigeon.services;

import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.KidRequest;
import com.dramenia.pigeon.models.Teacher;
import com.dramenia.pigeon.models.TeacherRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeacherService extends BaseService{

    /**
     * The mobile keywords go in params under the key that matches the ${mobile} placeholder in the
     * URL.
     */
    public List<Teacher> searchByMobile(String keywords) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile",keywords);
        return new Request<List<Teacher>>(){}.
                GET(AppConfig.url+"/teachers/search?mobile=${mobile}")
                .send(params).getData();
    }

    public TeacherRequest submitRequest(TeacherRequest request) throws Exception {
        return new Request<TeacherRequest>(){}.POST(AppConfig.url +"/teachers/requests")
                .send(request).getData();
    }

    /**
     * Confirming sends the request model as the body of a DELETE to the same path that
     * submitRequest posts to.
     */
    public TeacherRequest confirm(TeacherRequest model) throws Exception {
        return new Request<TeacherRequest>(){}.DELETE(AppConfig.url + "/teachers/requests")
                .send(model).getData();
    }

    /**
     * Reads the same endpoints as RequestService.load, but returns the data directly without
     * touching that shared cache.
     */
    public List<KidRequest> findKidRequest() throws Exception {
        return new Request<List<KidRequest>>(){}.GET(AppConfig.url + "/kids/requests")
                .send().getData();
    }

    public List<TeacherRequest> findTeacherRequest() throws Exception {
        return new Request<List<TeacherRequest>>(){}.GET(AppConfig.url + "/teachers/requests")
                .send().getData();
    }

    /**
     * Returns true whenever send does not throw; the response data is never read.
     */
    public boolean delete(Integer classId, Integer id) throws Exception {
        new Request<Teacher>(){}.DELETE(AppConfig.url + "/classes/" + classId + "/teachers/" + id).send();
        return true;
    }
}
