/*
 * Shows one-time tutorial overlays. show highlights a view with a title and message through
 * ShowcaseView, but only while the boolean preference under the given key is missing or true, and
 * it then stores false so the overlay does not repeat. The keys are the constants, grouped as five
 * numbered steps for each of six screen kinds. resetFirstTime writes true again, so the next show
 * call displays that overlay once more.
 */
package com.lanrinix.spanish300words2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class ShowcaseUtils {

    /**
     * Each constant is a preference key, so every value must stay unique; two overlays with the
     * same key would share one seen flag.
     */
    public static final String HELP_SCREEN_TTS_PIC_1 = "tts_pic_1";
    public static final String HELP_SCREEN_TTS_PIC_2 = "tts_pic_2";
    public static final String HELP_SCREEN_TTS_PIC_3 = "tts_pic_3";
    public static final String HELP_SCREEN_TTS_PIC_4 = "tts_pic_4";
    public static final String HELP_SCREEN_TTS_PIC_5 = "tts_pic_5";

    public static final String HELP_SCREEN_PIC_TXT_1 = "pic_txt_1";
    public static final String HELP_SCREEN_PIC_TXT_2 = "pic_txt_2";
    public static final String HELP_SCREEN_PIC_TXT_3 = "pic_txt_3";
    public static final String HELP_SCREEN_PIC_TXT_4 = "pic_txt_4";
    public static final String HELP_SCREEN_PIC_TXT_5 = "pic_txt_5";

    public static final String HELP_SCREEN_PIC_SR_1 = "pic_sr_1";
    public static final String HELP_SCREEN_PIC_SR_2 = "pic_sr_2";
    public static final String HELP_SCREEN_PIC_SR_3 = "pic_sr_3";
    public static final String HELP_SCREEN_PIC_SR_4 = "pic_sr_4";
    public static final String HELP_SCREEN_PIC_SR_5 = "pic_sr_5";

    public static final String HELP_SCREEN_TXT_PIC_1 = "txt_pic_1";
    public static final String HELP_SCREEN_TXT_PIC_2 = "txt_pic_2";
    public static final String HELP_SCREEN_TXT_PIC_3 = "txt_pic_3";
    public static final String HELP_SCREEN_TXT_PIC_4 = "txt_pic_4";
    public static final String HELP_SCREEN_TXT_PIC_5 = "txt_pic_5";

    public static final String HELP_SCREEN_TXT_TXT_1 = "txt_txt_1";
    public static final String HELP_SCREEN_TXT_TXT_2 = "txt_txt_2";
    public static final String HELP_SCREEN_TXT_TXT_3 = "txt_txt_3";
    public static final String HELP_SCREEN_TXT_TXT_4 = "txt_txt_4";
    public static final String HELP_SCREEN_TXT_TXT_5 = "txt_txt_5";

    public static final String HELP_SCREEN_AU_PZL_1 = "au_pzl_1";
    public static final String HELP_SCREEN_AU_PZL_2 = "au_pzl_2";
    public static final String HELP_SCREEN_AU_PZL_3 = "au_pzl_3";
    public static final String HELP_SCREEN_AU_PZL_4 = "au_pzl_4";
    public static final String HELP_SCREEN_AU_PZL_5 = "au_pzl_5";


    /**
     * The flag is written right after build rather than on dismissal, so an overlay counts as seen
     * even if the user leaves before closing it.
     */
    public static void show(Activity act, View view, String title, String message, String sharedPreference) {
        if (isFirstTime(act.getApplicationContext(), sharedPreference)) {
            new ShowcaseView.Builder(act)
                    .withNewStyleShowcase()
                    .setTarget(new ViewTarget(view))
                    .setContentTitle(title)
                    .setContentText(message)
                    .hideOnTouchOutside()
                    .setStyle(R.style.CustomShowcaseTheme)
                    .build();

            ShowcaseUtils.updateFirstTime(act.getApplicationContext(), sharedPreference);
        }
    }

    public static boolean isFirstTime(Context context, String sharedPreference) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key defaults to true, so any new key shows its overlay on first use without
        // any setup.
        return preferences.getBoolean(sharedPreference, true);
    }

    public static void updateFirstTime(Context context, String sharedPreference) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(sharedPreference, false);
        // apply writes to disk asynchronously, but the in-memory preferences return false at once,
        // so an immediate second show call does nothing.
        editor.apply();
    }

    public static void resetFirstTime(Context context, String sharedPreference) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = preferences.edit();
        // Because isFirstTime defaults to true, writing true here has the same effect on show as
        // removing the key.
        editor.putBoolean(sharedPreference, true);
        editor.apply();
    }
}
