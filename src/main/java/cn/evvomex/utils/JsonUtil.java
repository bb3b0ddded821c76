/*
 * Static JSON helpers over org.json and a shared Gson. The key lookups parse the string on every
 * call and return empty, zero or false when parsing or the lookup fails. The Gson conversions
 * return null ("[]" for convertListToJson) on failure and print the error instead of throwing.
 * isGoodJson checks parseability only.
 */
package cn.evvomex.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {
    /**
     * One shared Gson serves every conversion here. It is public and non-final, so reassigning it
     * changes all conversions.
     */
    public static Gson gson = new Gson();


    public static String getArrayString(String jsonString, String key) {
    	String arrayString = "";
    	try {
			JSONObject obj = new JSONObject(jsonString);
			// A missing key or a value that is not an array throws, so "" is returned.
			JSONArray array = obj.getJSONArray(key);
			arrayString = array.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return arrayString;
    }
         
    public static String getString(String jsonString, String key) {
    	String result = "";
    	try {
			JSONObject obj = new JSONObject(jsonString);
			// org.json coerces non-string values, so 5 becomes "5". A missing key returns "".
			result = obj.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return result;
    }
    
    public static String getString(JSONObject obj, String key) {
    	String result = "";
    	try {
			result = obj.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return result;
    }
    
    public static int getInt(String jsonString, String key) {
    	int result = 0;
    	try {
			JSONObject obj = new JSONObject(jsonString);
			// Numeric strings are coerced, so "12" gives 12, and 3.7 truncates to 3. Failure
			// returns 0, which is indistinguishable from a real 0.
			result = obj.getInt(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return result;
    }
    
    public static boolean getBoolean(String jsonString, String key) {
    	boolean result = false;
    	try {
			JSONObject obj = new JSONObject(jsonString);
			// Accepts true and false or the strings "true" and "false" in any case. Anything else
			// gives false.
			result = obj.getBoolean(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return result;
    }
    /** 
     * 功  能：解析json为对象
     * 参  数：<T>代表任意类型 json字符串 类型Class
     * 返回值：结果    
     */
    public static <T> T convertJsonToObject(String json, Class<T> clazz) { 
    	T object = null;
    	try {  
    		// A null return can mean a parse error, so callers must check for null.
    		object = gson.fromJson(json, clazz); 	    		   
    	} catch (Exception e) {
    		System.out.println("解析JsonToObject错误:"+e.toString());
    	}		
    	return object;
    }  

    /** 
     * 功  能：解析集合
     * 参  数：<T>代表任意类型 json字符串 类型Type
     * 返回值：结果    
     */    
    public static <T> List<T> convertJsonToList(String json, Type type) { 
    	List<T> list = null;
    	try {  
    		// type should come from a TypeToken for List<T>. With a raw List type, Gson fills the
    		// list with generic maps rather than T.
    		list = gson.fromJson(json, type); 	    		   
    	} catch (Exception e) {
    		System.out.println("解析JsonToList错误:"+e.toString());
    	}		
		return list;	    	
    }
    
    /**
     * 功能：将对象转为json字符串
     * 参数：对象
     * 返回值：json字符串
     */
    public static String getJson(Object object) {
    	String json = null;
    	try {
    		json = gson.toJson(object);
    	}catch (Exception e){
    		System.out.println("解析getJson错误:"+e.toString());
    	}
    	return json;
    }
    /**
     * This overload is picked only when the argument's static type is List<Type>. Other values go
     * to getJson(Object).
     */
    public static String getJson(List<Type> object) {
        String json = null;
        try {
            json = gson.toJson(object);
        }catch (Exception e){
            System.out.println("解析getJson错误:"+e.toString());
        }
        return json;
    }
    public static String convertListToJson(List<String> object) {
        // "[]" survives only if toJson throws. A null list serialises to "null".
        String json = "[]";
        try {
            json = gson.toJson(object);
        }catch (Exception e){
            System.out.println("解析getJson错误:"+e.toString());
        }
        return json;
    }

    /**
     * 功能：判断json字符串格式是否正确
     * 参数：json字符串
     * 返回值：boolean
     */
    public static boolean isGoodJson(String json) {
    	boolean ret = false;
    	// A null or empty string returns false without parsing.
    	if (!StringUtils.isEmpty(json)){
	    	try {
	            new JsonParser().parse(json);
	            ret = true;
	        } catch (JsonParseException e) {
	        	System.out.println("错误的json格式:"+json);
	        	ret = false;
	        }
    	}
    	return ret;
    }

}
