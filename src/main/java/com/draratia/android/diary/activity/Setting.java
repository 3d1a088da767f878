/*
 * Builds the settings screen from a preference XML resource and stores its values in the private
 * "diary_setting" preferences file, which other screens read. The auto-load and backup-download
 * checkboxes share the activity's own change listener, while the city list gets its own listener
 * that saves the chosen city and raises a "refresh" flag in a separate preferences file. The city
 * list entries are filled at runtime from PreferenceUtils, and the analytics helper is told about
 * resume and pause.
 */
package com.draratia.android.diary.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.draratia.android.common.lib.MobClickCombiner;
import com.draratia.android.diary.PreferenceUtils;
import com.draratia.android.diary.R;

public class Setting extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    /**
     * 自动加载开关
     */
    private CheckBoxPreference autoLoad;

    private CheckBoxPreference backupDownload;

    private ListPreference mCityList;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // 通过 PreferenceManager 指定共享pref的名字和权限模式
        PreferenceManager preferenceManager = this.getPreferenceManager();
        // The file name and mode must be set before addPreferencesFromResource so the loaded
        // preferences read and write that same file.
        preferenceManager.setSharedPreferencesName("diary_setting");
        preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);

        // 从布局资源文件中加载这个xml
        addPreferencesFromResource(R.xml.setting);
        autoLoad = (CheckBoxPreference) findPreference("diary_set_auto_load");
        autoLoad.setOnPreferenceChangeListener(this);
        backupDownload = (CheckBoxPreference) findPreference("set_backup_detail_load");
        backupDownload.setOnPreferenceChangeListener(this);

        mCityList = (ListPreference) findPreference("diary_set_city");

        // The same city names serve as both the labels and the stored values, so the saved setting
        // is the displayed name itself.
        String[] cityNames = PreferenceUtils.getCityList(this);
        CharSequence[] cityCharSequence = new CharSequence[cityNames.length];
        for (int i = 0; i < cityNames.length; i++) {
            cityCharSequence[i] = cityNames[i];
        }
        mCityList.setEntries(cityCharSequence);
        mCityList.setEntryValues(cityCharSequence);

        // Used only when the preference has no saved value yet.
        mCityList.setDefaultValue("北京");
        mCityList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // 这里设置我们自己的修改成功的逻辑;
                SharedPreferences mySharedPreferences = getSharedPreferences(
                        "diary_setting", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mySharedPreferences
                        .edit();
                // Writes the new city directly and also raises the "refresh" flag in its own file
                // so whoever reads that flag can tell the city changed.
                editor.putString("diary_set_city", (String) newValue);
                editor.commit();
                
                mySharedPreferences = getSharedPreferences("refresh", Context.MODE_PRIVATE);
                editor = mySharedPreferences.edit();
                editor.putBoolean("refresh", true);
                editor.commit();

                // Returning true also lets the ListPreference persist the value itself.
                return true;
            }

        });
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only the auto-load toggle is reported as an analytics event; the backup option has no
        // extra handling.
        if (preference.equals(autoLoad)) {
            MobClickCombiner.onEvent(Setting.this, "changeautoload");
        } else if (preference.equals(backupDownload)) {
            ;
        }
        // Every change is accepted and saved.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobClickCombiner.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobClickCombiner.onPause(this);
    }

}
