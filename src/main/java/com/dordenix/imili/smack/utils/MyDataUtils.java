/*
 * Stores and reads values in a named private SharedPreferences file. It picks the typed accessor
 * from each value's runtime type when writing and from a requested class when reading.
 */
package com.dordenix.imili.smack.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class MyDataUtils {
    /**
     * 添加 修改本地存储数据
     */
    public static void putData(Context context,String name,Map<String,Object> map){
        //获取SharedPreferences对象
        //Context.MODE_PRIVATE表示只有当前应用程序可以访问
        SharedPreferences sp=context.getSharedPreferences(name,Context.MODE_PRIVATE);
        //存入数据
        //开启编辑模式
        SharedPreferences.Editor editor=sp.edit();
        for(Map.Entry<String,Object> entry:map.entrySet()){
            String key=entry.getKey();
            Object value=entry.getValue();
            //其它类型按Integer存入
            if(value instanceof String){
                editor.putString(key, (String) value);
            }else if(value instanceof Boolean){
                editor.putBoolean(key, (Boolean) value);
            }else if(value instanceof Float){
                editor.putFloat(key, (Float) value);
            }else if(value instanceof Long){
                editor.putLong(key, (Long) value);
            }
            else{
                // Values that are not String, Boolean, Float or Long go through an Integer cast,
                // so each remaining value must be an Integer.
                editor.putInt(key, (Integer) value);
            }
        }
        //提交
        editor.commit();
    }

    /**
     * 获取 本地存储数据
     */
    public static Object getData(Context context,String name,String key,Class clazz){
        SharedPreferences sp=context.getSharedPreferences(name, context.MODE_PRIVATE);
        // Classes are matched by name. Any class other than String, Integer, Float or Long,
        // including Boolean, reads as a boolean, and missing keys yield "", 0, 0f, 0L or false.
        // For example, Integer.class for an unset key returns 0.
        if (clazz.getName().equals(String.class.getName())) {
            return sp.getString(key, "");
        }else if(clazz.getName().equals(Integer.class.getName())){
            return sp.getInt(key, 0);
        }else if(clazz.getName().equals(Float.class.getName())){
            return sp.getFloat(key, 0f);
        }else if(clazz.getName().equals(Long.class.getName())){
            return sp.getLong(key, 0L);
        }else{
            return sp.getBoolean(key, false);
        }
    }
}
