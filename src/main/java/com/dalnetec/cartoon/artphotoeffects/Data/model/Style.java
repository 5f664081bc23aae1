/*
 * Holds one style record and builds it from a JSON object; isSelected is not read from JSON and
 * starts false.
 */
package com.dalnetec.cartoon.artphotoeffects.Data.model;

import com.dalnetec.cartoon.artphotoeffects.util.ApiClient;

import java.util.Date;

import org.json.JSONObject;

public class Style {

    public Long id;
    public String filePath;
    public Date insertTime;

    public boolean isSelected;

    /**
     * Throws if id, filePath or insertTime is missing, or if the time does not match
     * ApiClient.DATE_FORMAT.
     */
    public static Style fromJsonObject(JSONObject obj) throws Exception{
        Style style = new Style();
        style.id = obj.getLong("id");
        style.filePath = obj.getString("filePath");
        style.insertTime = ApiClient.DATE_FORMAT.parse(obj.getString("insertTime"));
        return style;
    }

}
