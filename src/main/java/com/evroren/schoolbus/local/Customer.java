/*
 * Holds the user's phone, password and server user record, plus a history of chosen bus lines for
 * each school, all kept in the "customer" shared preferences. Construction reads the stored values
 * and logs in at once when both phone and password are present. login replaces them only when the
 * server returns a user with at least one school. lineList and insert read schools from user, so
 * they need a logged-in user.
 */
package com.evroren.schoolbus.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evroren.schoolbus.proto.Protoc;
import com.evroren.schoolbus.proto.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Customer {
    public String phone, password;
    public Protoc.User user;
    private JSONObject lineHistory = new JSONObject();

    public Customer(Context context, int language) {
        init(context, language);
    }

    public void login(final Context context, int language, final String phone, final String password, final Callback callback) {
        Session.login(language, phone, password, new Session.Response<Protoc.User>() {
            @Override
            public void onSuccess(Protoc.User response) {
                if (response.getSchoolCount() == 0) { // 没有维护过学校
                    // The request succeeded but the account has no schools, so network is false
                    // and the stored credentials and user stay unchanged.
                    callback.onFailure(false);
                }
                else {
                    Customer.this.phone = phone;
                    Customer.this.password = password;
                    Customer.this.user = response;
                    Customer.this.store(context);
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure() {
                callback.onFailure(true);
            }
        });
    }

    public void logoff(Context context) {
        // Keeps the phone number, and with an empty password init skips the automatic login on the
        // next start.
        password = "";
        store(context);
    }

    /**
     * Returns history lines first, most recent first, followed by the school's remaining lines in
     * number-aware order.
     */
    public ArrayList<String> lineList(int schoolIndex) {
        ArrayList<String> result = new ArrayList<>();

        ArrayList<String> list = new ArrayList<>();
        Protoc.School school = user.getSchool(schoolIndex);

        // History is keyed by the school id as a string, and this is null when the school has no
        // history yet.
        JSONArray jsonArray = lineHistory.getJSONArray(String.valueOf(school.getId()));

        for (int i=0; i<school.getLineCount(); i++) {
            if (jsonArray == null || !jsonArray.contains(school.getLine(i).getName())) { // 过滤历史记录
                list.add(school.getLine(i).getName());
            }
        }

        // Only history names that still exist among the school's lines are kept, in history order.
        for (int i=0; jsonArray != null && i<jsonArray.size(); i++) { // 校验
            for (int j=0; j<school.getLineCount(); j++) {
                if (school.getLine(j).getName().compareTo(jsonArray.getString(i)) == 0) {
                    result.add(jsonArray.getString(i));
                }
            }
        }

        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) { // 优化排序
                Pattern pattern = Pattern.compile("\\d+");
                Matcher matcher1 = pattern.matcher(s1);
                Matcher matcher2 = pattern.matcher(s2);
                if (matcher1.find() && matcher2.find()) {
                    String number1 = matcher1.group();
                    String number2 = matcher2.group();
                    String t1 = s1.replace(number1, "");
                    String t2 = s2.replace(number2, "");
                    if (t1.compareTo(t2) == 0) { // 字母部分相同
                        return Integer.parseInt(number1) - Integer.parseInt(number2);
                    }
                }

                return s1.compareTo(s2);
            }
        });

        for (int i=0; i<list.size(); i++) {
            result.add(list.get(i));
        }

        return result;
    }

    /**
     * Moves lineName to the front of this school's history, adding it if it is absent. It saves
     * only the history string to preferences and returns the rebuilt list.
     */
    public ArrayList<String> insert(Context context, int schoolIndex, String lineName) {
        String school = String.valueOf(user.getSchool(schoolIndex).getId());
        JSONArray jsonArray = lineHistory.getJSONArray(school);
        if (jsonArray == null) {
            jsonArray = new JSONArray();
        }

        for (int i=0; i<jsonArray.size(); i++) {
            if (jsonArray.getString(i).compareTo(lineName) == 0) {
                jsonArray.remove(i);
                break;
            }
        }

        jsonArray.remove(lineName);
        jsonArray.add(0, lineName);
        lineHistory.put(school, jsonArray);

        SharedPreferences preferences = context.getSharedPreferences("customer", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("line_history", lineHistory.toJSONString());
        editor.apply();

        return lineList(schoolIndex);
    }

    private void init(Context context, int language) {
        SharedPreferences preferences = context.getSharedPreferences("customer", Context.MODE_PRIVATE);
        phone = preferences.getString("phone", "13000000000");
        password = preferences.getString("password", "");
        // When parsing yields null, the check below replaces it with an empty object.
        lineHistory = JSONObject.parseObject(preferences.getString("line_history", ""));

        if (phone.length() > 0 && password.length() > 0) {
            // Uses the form of Session.login that returns a value, and user stays null if either
            // value is empty.
            user = Session.login(language, phone, password);
        }

        if (lineHistory == null) {
            lineHistory = new JSONObject();
        }
    }

    /**
     * Saves phone and password only, because insert writes the line history separately.
     */
    private void store(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("customer", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("phone", phone);
        editor.putString("password", password);
        editor.apply();
    }

    public interface Callback {
        void onSuccess();
        void onFailure(boolean network);
    }
}
