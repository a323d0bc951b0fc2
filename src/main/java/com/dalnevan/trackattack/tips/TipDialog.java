package com.dalnevan.trackattack.tips;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalnevan.trackattack.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows tips one at a time. tipIndex always points at the tip currently on screen.
 */
public class TipDialog extends Dialog {
    private Tip[] tips;
    private int tipIndex;
    private TextView message;
    private CheckBox cbHide;
    private View btnClose, btnNext;

    private TipDialog(Context ctx) {
        super(ctx);
    }

    private Tip getNextTip() {
        // Pre-increments so that tipIndex moves to the tip being returned. Past the last tip it
        // returns null and leaves the index alone.
        return hasNextTip() ? tips[++tipIndex] : null;
    }

    private boolean hasNextTip() {
        // True while at least one tip follows the current one, and false on the last.
        return tipIndex < tips.length - 1;
    }

    private void displayTip(Tip t) {
        //can't go any further, disable and hide next button
        btnNext.setVisibility(hasNextTip() ? View.VISIBLE : View.GONE);
        cbHide.setChecked(false); //reset to start point

        //set the message and go
        message.setText(t.getMessage(getContext()));
    }

    public enum TipType {
        DEFAULT,
        START_TIP
    }

    private static String getTipTag(Tip t) {
        // The preference key is built from the class's simple name, e.g. a class FooTip gives
        // "tip_show_FooTip". Renaming a tip class brings the tip back, and two classes with the
        // same simple name share one flag.
        return "tip_show_" + t.getClass().getSimpleName();
    }

    public static void showTips(TipType type, final Context ctx) {
        Tip[] tips = createTips(type, ctx);
        // If every tip is filtered out, no dialog is created or shown.
        if (tips.length != 0) {
            final TipDialog d = new TipDialog(ctx);
            d.tips = tips;
            d.tipIndex = 0;
            d.setTitle(R.string.title_messages_important);
            // Must run before the findViewById calls below, which look inside this layout.
            d.setContentView(R.layout.dialog_tip);
            d.message = (TextView) d.findViewById(R.id.txt_message);
            d.cbHide = (CheckBox)d.findViewById(R.id.cb_hide_message);
            d.btnNext = d.findViewById(R.id.btn_next);
            d.btnClose = d.findViewById(R.id.btn_close);
            d.btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                }
            });
            d.btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (d.hasNextTip()) {
                        //hide the current tip permanently if user asked for it
                        if (d.cbHide.isChecked()) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                            // The flag is stored for the tip being left, before getNextTip
                            // advances tipIndex.
                            prefs.edit().putBoolean(getTipTag(d.tips[d.tipIndex]), false).commit();
                        }
                        //display next tip we have
                        d.displayTip(d.getNextTip());
                    } else {
                        //this means current is last one on the list, dismiss everything
                        d.dismiss();
                    }
                }
            });
            // The close button, back and the last next click all end in dismiss, so the checkbox
            // of the tip shown last is saved here.
            d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (d.cbHide.isChecked()) {
                        //same as in next button, permanently hide current tip
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                        prefs.edit().putBoolean(getTipTag(d.tips[d.tipIndex]), false).commit();
                    }
                }
            });

            //get started
            d.displayTip(tips[0]);
            d.show();
        }
    }

    //remember to use getTipTag() static method for each tip to save state
    private static Tip[] createTips(TipType type, final Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Tip[] availableTips; //remember to use same order you want tips to display to user
        switch (type) {
            case START_TIP:
                availableTips = new Tip[]{
                        new SignInTip(),
                        new AutoStartTip()
                };
                break;
            default:
                availableTips = new Tip[]{};
                break;
        }

        List<Tip> tipsResult = new ArrayList<>();
        for (Tip t : availableTips) {
            //conditions are met + user did not explicitly hide it, add
            if (t.checkConditions(ctx) && prefs.getBoolean(getTipTag(t), true))
                tipsResult.add(t);
        }
        // Keeps the order of availableTips, which is the order the user sees.
        return tipsResult.toArray(new Tip[]{});
    }
}
