/*
 * Wraps the school endpoints of the server. Each method creates an anonymous Request subclass with
 * the expected result type as its type argument, sends it and returns the parsed data. Every call
 * returns only after the response arrives and declares Exception, so threading and error handling
 * fall to the caller.
 */
package com.dramenia.pigeon.services;

import com.dramenia.pigeon.config.AppConfig;
import com.dramenia.pigeon.models.School;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchoolService {

    /**
     * Fixed values for the nearby search: at most 30 schools within a radius of 2000, in whatever
     * unit the server uses.
     */
    private String limit = "30";
    private String radius = "2000";

    /**
     * The name travels in params under the key that matches the ${name} placeholder in the URL.
     */
    public List<School> searchByName(String name) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        return new Request<List<School>>() {
        }.GET(AppConfig.url + "/schools/search?name=${name}").send(params).getData();
    }

    public List<School> findSchoolById(String id) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        return new Request<List<School>>() {
        }.GET(AppConfig.url + "/schools/${id}").send(params).getData();
    }

    /**
     * Sends the whole School object, unlike putSchool, which sends only name, address and id as
     * string params.
     */
    public School createSchool(School school) throws Exception {
        return new Request<School>() {
        }.POST(AppConfig.url + "/schools").send(school).getData();
    }

    public School putSchool(School school) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", school.getName());
        params.put("address", school.getAddress());
        // Appending "" turns the id into a string: 12 gives "12", and a null id gives "null".
        params.put("id", school.getId() + "");
        return new Request<School>() {
        }.PUT(AppConfig.url + "/schools/" + school.getId()).send(params).getData();
    }

    public List<School> findSchoolByClass(Integer id) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id + "");
        return new Request<List<School>>() {
        }.GET(AppConfig.url + "/schools/" + id + "/classes").send(params).getData();
    }

    /**
     * Coordinates, radius and limit all go straight into the query string, and params stays empty.
     * Example: latitude 31.2 and longitude 121.5 give
     * ...nearby?latitude=31.2&longitude=121.5&radius=2000&limit=30.
     */
    public List<School> findSchoolByLocation(MapService.Location location) throws Exception {
        Map<String, String> params = new HashMap<String, String>();

        return new Request<List<School>>() {
        }.GET(AppConfig.url + "/schools/search/nearby?latitude=" + location.getLatitude() + "&longitude=" + location.getLongitude() + "&radius=" + radius + "&limit=" + limit).send(params).getData();
    }
}
