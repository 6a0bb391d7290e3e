/*
 * Wraps the parent endpoints: a search by mobile number, and the per-post lists of parents who
 * have or have not read a post. Each call builds a Request for one GET and returns its data.
 */
package com.dramenia.pigeon.services;

import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.Parent;
import com.dramenia.pigeon.models.Post;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParentService extends BaseService{

    /**
     * Returns a list of at most one parent: the single Parent from the endpoint is wrapped, and a
     * null result gives an empty list rather than null.
     */
    public List<Parent> searchByMobile(String mobile) throws Exception {

        final Map<String, String> params = new HashMap<String, String>();
        // The key matches the ${mobile} placeholder in the URL; the map and the template are
        // handed to send together.
        params.put("mobile", mobile);
        // The empty braces make an anonymous subclass, which keeps Parent recorded as the generic
        // superclass's type argument.
        Request.Result<Parent> result = new Request<Parent>() {
        }.GET(AppConfig.url + "/parents/search?mobile=${mobile}").send(params);

        Parent data = result.getData();
        List<Parent> list = new ArrayList<Parent>();
        if(data!=null)
        list.add(data);
        return list;
    }

    /**
     * Unlike searchByMobile, a missing result comes back as null, not as an empty list.
     */
    public ArrayList<Parent> findUnreadPost(final Post post) throws Exception {
        String url = AppConfig.url + "/posts/${id}/unread";
        HashMap<String, Integer> param = new HashMap<String, Integer>();;
        param.put("id",post.getId());
        ArrayList<Parent> result =  new Request<ArrayList<Parent>>(){}.GET(url).send(param).getData();
         if(result==null)
            return null;
        return result;
    }
    public ArrayList<Parent> findReadPost(final Post post) throws Exception {
        String url = AppConfig.url + "/posts/${id}/read";
        HashMap<String, Integer> param = new HashMap<String, Integer>();;
        param.put("id",post.getId());
        ArrayList<Parent> result =  new Request<ArrayList<Parent>>(){}.GET(url).send(param).getData();
        if(result==null)
            return null;
        return result;
    }

}
