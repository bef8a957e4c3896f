/*
 * Shared base for study screens: it loads and shows a full-screen interstitial ad, builds a promo
 * link to another app for the result screen, opens a one-button warning dialog, and switches
 * between multiple-choice buttons and a typed-answer box. loadAd keeps the ad, which arrives
 * asynchronously, in the protected interstitial field, and showAd reads that field later. An ad
 * can only be shown if loadAd ran well before showAd. Subclasses pass in the root view that holds
 * the answer1–answer4, answerWarn, editAnswer and check views that the show/hide helpers look up.
 */
package com.lanrinix.spanish300words2.study;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.lanrinix.spanish300words2.CoursePromo;
import com.lanrinix.spanish300words2.R;
import com.lanrinix.spanish300words2.Utils;

import java.util.Locale;

import static com.lanrinix.spanish300words2.Utils.isAdTime;
import static com.lanrinix.spanish300words2.Utils.isAdsOn;
import static com.lanrinix.spanish300words2.Utils.isOnline;
import static com.lanrinix.spanish300words2.Utils.noInternetToast;
import static com.lanrinix.spanish300words2.Utils.updateLastAdTime;

public abstract class BaseStudyFragment extends Fragment {

    /**
     * Written by the load callback in loadAd: the ad on success, null on failure. Read by showAd,
     * and subclasses may clear it once the ad has been shown. It stays null until a load succeeds.
     */
    protected InterstitialAd interstitial;

    /**
     * Fills the result text at the hint size and sets up the download icon. extraId names a string
     * resource holding a store package id. When that string is empty, the icon is hidden and no
     * link is built.
     */
    protected void promoSetUp(ImageView download, TextView question, String text, int extraId) {
        question.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.hint_text_size));

        question.setText(text);
        if (!getString(extraId).equals("")) {
            download.setVisibility(View.VISIBLE);
            download.setImageResource(R.mipmap.ic_cloud1);

            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isOnline(getContext())) {
                        Intent goMarket = new Intent(Intent.ACTION_VIEW);
                        // The target package comes from extraId and the source from this app's own
                        // app_id. The three remaining campaign fields are fixed literals.
                        goMarket.setData(Uri.parse(
                                String.format("market://details?id=%s&utm_source=%s&utm_medium=%s&utm_content=%s&utm_campaign=%s",
                                        getString(extraId), getString(R.string.app_id), "in-app-promo", "in-app-promo", "in-app-promo")));
                        startActivity(goMarket);
                    } else noInternetToast(getContext());
                }
            });

        } else {
            download.setVisibility(View.GONE);
        }
    }

    protected void loadAd() {
        Log.d("DBG", "Load ad");
        AdRequest adRequest;
        // When ads are off, nothing is requested, so interstitial keeps whatever value it already
        // had.
        if (isAdsOn(getActivity().getBaseContext())) {
            adRequest = new AdRequest.Builder().build();

            // The load is asynchronous, so interstitial is still unset when this method returns. A
            // showAd call made before the callback fires finds no ad.
            InterstitialAd.load(this.getContext(), getString(R.string.admob_interstitial_id), adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    interstitial = interstitialAd;
                    Log.i("ContentValues", "onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.i("ContentValues", loadAdError.getMessage());
                    interstitial = null;
                }
            });

        }
    }

    /**
     * Does nothing unless ads are on and isAdTime allows one. The ad timestamp is updated before a
     * branch is chosen, so the interval restarts even when only the log line runs.
     */
    protected void showAd() {
        if (isAdsOn(getActivity().getBaseContext()) && isAdTime(getActivity().getBaseContext())) {
            updateLastAdTime(getActivity().getBaseContext());
            // no ad loaded: show the course promo to Russian-speaking users instead
            if (interstitial == null && Locale.getDefault().getLanguage().equals("ru")) {
                startActivity(new Intent(getActivity().getBaseContext(), CoursePromo.class));
            } else if (interstitial != null) {
                interstitial.show(getActivity());
            } else {
                Log.d("TAG", "The interstitial ad wasn't ready yet.");
            }
        }
    }


    protected void showWarning(String title, String content) {
        AlertDialog.Builder builder;
        // The Material alert theme is only applied on Lollipop and later. Older devices get the
        // default dialog style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
        else
            builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title)
                .setMessage(content)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    // The listener is empty. Pressing the button only closes the dialog, which is
                    // the standard AlertDialog behaviour.
                    public void onClick(DialogInterface dialog, int which) {
                        
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }


    /**
     * Swaps the four choice buttons for the typed-answer box, its warning and the check button.
     * hideEditAnswer is the exact reverse.
     */
    protected void showEditAnswer(View rootView) {
        hideView(rootView, R.id.answer1);
        hideView(rootView, R.id.answer2);
        hideView(rootView, R.id.answer3);
        hideView(rootView, R.id.answer4);
        showView(rootView, R.id.answerWarn);
        showView(rootView, R.id.editAnswer);
        showView(rootView, R.id.check);
    }

    protected void hideEditAnswer(View rootView) {
        hideView(rootView, R.id.answerWarn);
        hideView(rootView, R.id.editAnswer);
        hideView(rootView, R.id.check);
        showView(rootView, R.id.answer1);
        showView(rootView, R.id.answer2);
        showView(rootView, R.id.answer3);
        showView(rootView, R.id.answer4);
    }

    protected void showView(View rootView, int id){
        rootView.findViewById(id).setVisibility(View.VISIBLE);
    }

    protected void hideView(View rootView, int id){
        // GONE, unlike INVISIBLE, also frees the view's layout space.
        rootView.findViewById(id).setVisibility(View.GONE);
    }

}
