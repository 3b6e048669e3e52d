/*
 * Turns beans, or header/row string tables, into org.json objects and arrays, and wraps them in a
 * paging object such as {totalCount:N, recordList:[...]}. Beans are read by reflection over the
 * runtime class's declared fields, with each value taken through its getter via PropertyUtils and
 * stored as a string. Public methods feed the private list/table builders, which call the per-item
 * object builders, then the result is rendered with toString. Errors on single fields or cells are
 * printed and skipped, so output can be partial instead of failing.
 */
package com.eltevel.utils.json;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtils {

    private static JSONArray _toJSONArray(List models,Map convertMap){
        JSONArray array = new JSONArray();
        if (models != null && models.size() > 0) {
            int len = models.size();
            for (int i = 0; i < len; i++) {
                // Null list elements are dropped, so the array can be shorter than the list.
                if(models.get(i)!=null){
                    array.put(_toJSONObject(models.get(i),convertMap));
                }
            }
        }
        return array;
    }
    
    private static JSONArray _toJSONArray(String[] headers, String[][] result){
        JSONArray array = new JSONArray();
        if (result != null && result.length > 0) {
            // A row shorter than headers loses its missing columns, because the out-of-range cell
            // throws inside the per-cell try and only that key is skipped.
            for (String[] row : result) {
                array.put(_toJSONObject(headers, row));
            }
        }
        return array;
    }
    
    /**
     * Only fields declared on the model's own class are seen, not inherited ones, and every value
     * becomes a string.
     */
    private static JSONObject _toJSONObject(Object model,String prefix,Map convertMap){
        JSONObject object = new JSONObject();
        Field[] fields = model.getClass().getDeclaredFields();
        for(int i=0;i<fields.length;i++){
            Field f = fields[i];
            //排除常量
            if(Modifier.toString(f.getModifiers()).indexOf("final")>0) continue;
            String fname = f.getName();
            // A null convertMap keeps every field; otherwise only its keys are used as a whitelist
            // and its values are ignored.
            if(convertMap!=null && !convertMap.containsKey(fname)) continue;
            Class ftype = f.getType();
            String typeName = ftype.getName();
            typeName = typeName.substring(typeName.lastIndexOf(".")+1);
            String fvalue = "";
            try{
                // A field with no readable getter throws here; the catch prints it and the key is
                // left out of the object.
                Object value = PropertyUtils.getProperty(model, fname);
                // Null values become "" rather than JSON null.
                if(value==null){
                    fvalue = "";
                }else{
                    fvalue = value.toString();
                }
                // The prefix is applied after the getter lookup, so the property is still read by
                // its bare field name.
                if(prefix!=null) fname = prefix+fname;
                object.put(fname, fvalue);
            }catch(Exception e){
            	e.printStackTrace();
            }
        }
        return object;
    }
    
    public static JSONObject _toJSONObject(Object model,Map convertMap){
        return _toJSONObject(model, null, convertMap);
    }
    
    private static JSONObject _toJSONObject(String[] headers, String[] row){
        JSONObject object = new JSONObject();
        for(int i=0; i<headers.length; i++){
            try {
                object.put(headers[i], row[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    public static String toJSONArrayString(List models,Map convertMap){
        return _toJSONArray(models,convertMap).toString();
    }
    
    public static String toJSONObjectString(Object model,Map convertMap){
        return _toJSONObject(model,convertMap).toString();
    }
    
    /**
     * 将Object或List中Object转为{totalCount:10,recordList:[{},{},{}]}这种的json
     * @param data
     * @param totalCount
     * @param totalCountName 可为NULL,默认为totalCount
     * @param rowsName 可为NULL,默认为recordList
     * @param convertMap 可为null,所有bean的property都转换
     */
    public static String toPagingJSONString(Object data, int totalCount,String totalCountName,String rowsName, Map convertMap){
        if(totalCountName==null) totalCountName = "totalCount";
        if(rowsName==null) rowsName = "recordList";
        List list = new ArrayList();
        // A single object is wrapped in a one-element list; null data becomes [null], which is
        // filtered out, giving an empty array.
        if(data instanceof List){
            list = (List)data;
        }else{
            list.add(data);
        }
        JSONArray array = _toJSONArray(list,convertMap);
        JSONObject root = new JSONObject();
        try {
            // If a put fails, the partly built root is still returned.
            root.put(totalCountName, totalCount);
            root.put(rowsName, array);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return root.toString();
    }
    
    public static String toPagingJSONString(String[] headers, String[][] result, int totalCount, String totalCountName,String rowsName){
        if(totalCountName==null) totalCountName = "totalCount";
        if(rowsName==null) rowsName = "recordList";
        JSONArray array = _toJSONArray(headers,result);
        JSONObject root = new JSONObject();
        try {
            root.put(totalCountName, totalCount);
            root.put(rowsName, array);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return root.toString();
    }
}
