/*
 * Stores the whole chatbot rule list as one Gson JSON array under a single key in the
 * "ChatBotPrefs" preferences. getRules parses it back and saveRules overwrites it, so callers
 * change the list in memory and save all of it; single rules cannot be updated on their own.
 */
package com.telverel.sms;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ChatBotManager {

    private static final String PREF_NAME = "ChatBotPrefs";
    private static final String KEY_RULES = "chatbot_rules_list";

    public static List<ChatBotRule> getRules(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_RULES, null);

        // A key that was never saved yields a new empty list; a stored value is returned just as
        // Gson parses it.
        if (json == null) {
            return new ArrayList<>();
        }

        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<ChatBotRule>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    public static void saveRules(Context context, List<ChatBotRule> rules) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(rules);
        prefs.edit().putString(KEY_RULES, json).apply();
    }
}
