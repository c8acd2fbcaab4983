/*
 * Static helpers that save, read, check for and delete string entries in a named private
 * SharedPreferences file. save and findData work only through the SharedPreferences API, while
 * delete and isSharedPreferenceExist also look at the backing XML file, whose path they build from
 * the package name.
 */
package com.telratra.medicalrecords.common.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SharedPreferenceManager {

    /**
     * Writes each map entry as a string and leaves keys that are not in dic untouched; commit
     * writes synchronously and its success flag is returned.
     */
    public static boolean save(Map<String,String> dic, String sharedPreferenceName, Context context){
        SharedPreferences userPreferences = context.getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPreferences.edit();
        Set<String> keys = dic.keySet();
        for (String object:keys){
            editor.putString(object, dic.get(object));
        }
        return editor.commit();
    }

    public static void delete(Context context,String sharedPreferenceName){
        // Cleared first: the process keeps the values of an opened preference name in memory.
        context.getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE).edit().clear().commit();
        // The path is built by hand from the package name; the result of File.delete is ignored,
        // so the caller learns nothing about whether the file was removed.
        String mUserPreferenceFilePath = "/data/data/"+context.getPackageName()+"/shared_prefs/"+sharedPreferenceName+".xml";
        File userPreferenceFile = new File(mUserPreferenceFilePath);
        if (userPreferenceFile.exists()){
            userPreferenceFile.delete();
        }
    }

    /**
     * A key with no stored value maps to "", so the result holds one entry for each distinct key
     * in keys.
     */
    public static Map<String,String> findData(Context context,String sharedPreferenceName,ArrayList<String> keys){
        SharedPreferences userPreference = context.getSharedPreferences(sharedPreferenceName,Context.MODE_PRIVATE);
        Map<String,String>data = new HashMap<>();
        for (String key:keys){
            String value = userPreference.getString(key,"");
            data.put(key,value);
        }
        return data;
    }

    public static boolean isSharedPreferenceExist(Context context,String sharedPreferenceName){
        String mUserPreferenceFilePath = "/data/data/"+context.getPackageName()+"/shared_prefs/"+sharedPreferenceName+".xml";
        File userPreferenceFile = new File(mUserPreferenceFilePath);
        // Checks the file on disk rather than the in-memory preferences, so a name that delete has
        // removed reads as absent.
        return userPreferenceFile.exists() ? true : false;
    }
}
