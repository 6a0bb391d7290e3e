/*
 * Fixed set of family relationships, each an uppercase code paired with a Chinese label,
 * registered in a static block into two lookup maps and a list. fromCode and fromText look up the
 * other half and build a new instance on each call. Unknown input is not rejected; it yields an
 * instance whose missing half is null.
 */
package com.dramenia.pigeon.models;

import java.util.ArrayList;
import java.util.HashMap;

public class Relationship extends Model {

    private String code;
    private String text;

    private static HashMap<String, String> codeToTextMap = new HashMap<String, String>();
    private static HashMap<String, String> textToCodeMap = new HashMap<String, String>();
    private static ArrayList<Relationship> relationsList = new ArrayList<Relationship>();

    static {
        Relationship.pair("FATHER", "爸爸");
        Relationship.pair("MOTHER", "妈妈");
        Relationship.pair("GRAND_FATHER", "爷爷");
        Relationship.pair("GRAND_MOTHER", "奶奶");
        Relationship.pair("MATERNAL_GRAND_FATHER", "外公");
        Relationship.pair("MATERNAL_GRAND_MOTHER", "外婆");
    }

    private static void pair(String code, String text) {
        Relationship.codeToTextMap.put(code, text);
        Relationship.textToCodeMap.put(text, code);
        Relationship.relationsList.add(new Relationship(code, text));
    }
    
    private static Relationship mRelationShip ;

    public static ArrayList<Relationship> all() {
        // Returns the shared list itself, so changes a caller makes are seen by all later callers.
        return Relationship.relationsList;
    }

    /**
     * 根据关系码获取关系
     * 
     * @param code
     * @return
     */
    public static Relationship fromCode(String code) {
        String text = Relationship.codeToTextMap.get(code);
        // e.g. fromCode("MOTHER") gives code MOTHER with text 妈妈, while fromCode("UNCLE") gives
        // code UNCLE with a null text.
        return new Relationship(code, text);
    }

    /**
     * 根据关系描述获取关系
     * 
     * @param text
     * @return
     */
    public static Relationship fromText(String text) {
        String code = Relationship.textToCodeMap.get(text);
        return new Relationship(code, text);
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    private Relationship(String code, String text) {
        this.code = code;
        this.text = text;
    }

    @Override
    public String toString() {
        return super.toString();
    }

}
