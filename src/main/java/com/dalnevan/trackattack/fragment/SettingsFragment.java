/*
 * Builds the settings screen: each row reads its current value from PreferenceStorage when the
 * view is set up, and writes the user's change back through PreferenceStorage, either at once or
 * from a small chooser dialog. Boolean rows pair a checkbox, whose listener persists the value,
 * with a row click that only flips that checkbox, so every boolean is saved in one place. A
 * background task that caches all tracks reports progress through an observer. The observer owns a
 * shared progress dialog; onResume attaches the observer to the app-held task and onPause detaches
 * it, which keeps callbacks off a paused screen. Summary texts are refreshed in onResume and after
 * each change, because units, cache counts and the separator can change elsewhere.
 */
package com.dalnevan.trackattack.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.TrackAttackApp;
import com.dalnevan.trackattack.activity.MessageActivity;
import com.dalnevan.trackattack.adapters.TwoLineItemAdapter;
import com.dalnevan.trackattack.async.CacheAllTracksAT;
import com.dalnevan.trackattack.data.CsvFileExporter;
import com.dalnevan.trackattack.data.datastore.UserDataCache;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.recording.RaceViewType;
import com.dalnevan.trackattack.recording.SoundAlarmMode;
import com.dalnevan.trackattack.utils.GAUtils;
import com.dalnevan.trackattack.utils.PreferenceStorage;
import com.dalnevan.trackattack.utils.UIUtils;

import java.util.List;
import java.util.Locale;

/**
 * Fragment is implementing Settings View...
 *
 */
public class SettingsFragment extends SherlockFragment
{
    //panel with dialog shown while downloading all tracks to cache
    private ProgressDialog cacheDialog;
    /**
     * Inflated in onCreateView, which runs before onActivityCreated and onResume, so every
     * findViewById below relies on it being set.
     */
    private View rootView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Wires each settings row in turn. Each checkbox is given its stored value before its
        // listener is attached, so this setup does not write the value straight back to storage.
        super.onActivityCreated(savedInstanceState);
        //auto delete video checkbox
        CheckBox cbAutoDeleteVideo = (CheckBox) rootView.findViewById(R.id.cb_pref_auto_delete_video_key);
        cbAutoDeleteVideo.setChecked(PreferenceStorage.getAutodeleteVideo(getActivity()));
        cbAutoDeleteVideo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Only this listener persists the value; the row's click handler reaches it by
                // toggling the checkbox.
                PreferenceStorage.setAutodeleteVideo(getActivity(), isChecked);
            }
        });
        rootView.findViewById(R.id.pref_auto_delete_video_key).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clicking anywhere on the row toggles the checkbox, which in turn fires the
                // listener above.
                updateBooleanPreference(R.id.cb_pref_auto_delete_video_key);
            }
        });
        //metric/imperial checkbox
        CheckBox cbImperial = (CheckBox) rootView.findViewById(R.id.cb_pref_metric_imperial_key);
        cbImperial.setChecked(PreferenceStorage.isImperialUnits(getActivity()));
        cbImperial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                PreferenceStorage.setImperialUnits(getActivity(), isChecked);
                // The auto-start summary shows the unit name, so it has to be rebuilt as soon as
                // the unit system changes.
                updateAutoStartText();
            }
        });
        rootView.findViewById(R.id.pref_metric_imperial_key).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateBooleanPreference(R.id.cb_pref_metric_imperial_key);
            }
        });
        //video quality button
        TextView txtVideoDesc = (TextView) rootView.findViewById(R.id.txt_pref_video_recorder_summary);
        // The stored profile id is turned into a label by generateCamcoderProfileName; an
        // unrecognised id shows the default label.
        txtVideoDesc.setText(generateCamcoderProfileName(PreferenceStorage.getVideoQualityProfile(getActivity())));
        rootView.findViewById(R.id.pref_video_quality_key).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showChangeVideoQualityDialog();
            }
        });
        //auto start checkbox
        CheckBox cbAutoStart = (CheckBox) rootView.findViewById(R.id.cb_pref_auto_start);
        cbAutoStart.setChecked(PreferenceStorage.isAutoStartSet(getActivity()));
        cbAutoStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                PreferenceStorage.setAutoStart(getActivity(), isChecked);
            }
        });
        rootView.findViewById(R.id.pref_auto_start).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateBooleanPreference(R.id.cb_pref_auto_start);
            }
        });
        // Called here so the summary is filled in even before the first onResume.
        updateAutoStartText();

        //autostart limit button
        rootView.findViewById(R.id.pref_auto_start_limit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
                bld.setTitle(R.string.pref_auto_start_limit_name);
                final EditText input = new EditText(getActivity());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                input.setLayoutParams(lp);
                // Prefills the field with the current trigger value so the user edits it rather
                // than typing from scratch.
                input.setText(String.valueOf(PreferenceStorage.getAutoStartTriggerValue(getActivity())));
                // A number-only keyboard still lets the field be left empty, so the parse below
                // can fail.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                bld.setView(input);
                bld.setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                    }
                });
                bld.setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        String strInt = input.getText().toString();
                        try
                        {
                            // An empty field, or a number too large for an int, throws
                            // NumberFormatException and ends up in the generic error toast.
                            int limit = Integer.valueOf(strInt);
                            // Only values strictly above 10 are stored: 10 is rejected with a
                            // toast, 11 is saved. The dialog is dismissed on every path, so a
                            // rejected value leaves the old trigger unchanged.
                            if (limit > 10)
                            {
                                PreferenceStorage.setAutoStartTrigger(getActivity(), limit);
                                updateAutoStartText();
                                dialog.dismiss();
                            }
                            else
                            {
                                // The current unit name is appended to the message so the limit
                                // reads in the unit system that is active.
                                Toast.makeText(getActivity(), getString(R.string.err_autostart_trigger_too_small) + " " +
                                        PreferenceStorage.getCurrentUnits(getActivity()), Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            }
                        }
                        catch (NumberFormatException ex)
                        {
                            Toast.makeText(getActivity(), R.string.common_error, Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    }
                });
                bld.create().show();
            }
        });

        //sound alarm mode
        TextView txtSoundAlarmMode = (TextView) rootView.findViewById(R.id.txt_pref_sound_alarm_mode_summary);
        // getTextName returns a string resource id here, which setText resolves; the dialog below
        // passes the same kind of id through getString.
        txtSoundAlarmMode.setText(SoundAlarmMode.getTextName(PreferenceStorage.getSoundAlarmMode(getActivity())));
        rootView.findViewById(R.id.pref_sound_alarm_mode_key).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showSoundAlarmModeDialog();
            }
        });

        //race view type mode
        TextView txtRaceView = (TextView) rootView.findViewById(R.id.txt_race_recording_view_summary);
        // The stored RaceViewType supplies its own name resource id.
        txtRaceView.setText(PreferenceStorage.getRaceDisplayMode(getActivity()).getTextName());
        rootView.findViewById(R.id.pref_race_recording_view_key).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showRaceViewTypeDialog();
            }
        });
        //race auto stop
        rootView.findViewById(R.id.pref_race_auto_stop).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Toast.makeText(getActivity(), "Autostop is on the way", Toast.LENGTH_SHORT).show();
            }
        });

        //csv separator
        updateCsvSeparatorText();
        rootView.findViewById(R.id.pref_csv_separator).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showCsvSeparatorDialog();
            }
        });

        //session autosave
        CheckBox cbAutosaveSession = (CheckBox) rootView.findViewById(R.id.cb_pref_autosave_session);
        cbAutosaveSession.setChecked(PreferenceStorage.isSessionAutosaveEnabled(getActivity()));
        cbAutosaveSession.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                PreferenceStorage.setSessionAutosave(getActivity(), isChecked);
            }
        });
        rootView.findViewById(R.id.pref_autosave_session).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateBooleanPreference(R.id.cb_pref_autosave_session);
            }
        });
        //guide
        rootView.findViewById(R.id.pref_guide_key).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // If no app on the device can view the link, startActivity throws and a
                // not-supported toast is shown instead of crashing.
                try
                {
                    Intent runManual = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.pref_guide_link)));
                    startActivity(runManual);
                }
                catch (Exception ex)
                {
                    Toast.makeText(getActivity(), R.string.common_not_supported_by_device, Toast.LENGTH_SHORT).show();
                }
            }
        });
        //ga text
        rootView.findViewById(R.id.pref_ga_key).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // MessageActivity receives its title and body under the KEY_TITLE and KEY_MESSAGE
                // extras.
                Intent mes = new Intent(getActivity(), MessageActivity.class);
                mes.putExtra("KEY_TITLE", getString(R.string.title_data_collection_policy));
                mes.putExtra("KEY_MESSAGE", getString(R.string.pref_ga_text));
                startActivity(mes);
            }
        });

        //legal
        rootView.findViewById(R.id.pref_legal_key).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent mes = new Intent(getActivity(), MessageActivity.class);
                mes.putExtra("KEY_TITLE", getString(R.string.title_legal));
                // The legal text is the open source license notice returned by Google Play
                // services.
                mes.putExtra("KEY_MESSAGE", GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(getActivity()));
                startActivity(mes);
            }
        });

        //cache
        rootView.findViewById(R.id.pref_cache_all_tracks).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A fresh observer is created for the new task; if the screen pauses, onPause
                // clears it and onResume attaches a new one.
                new CacheAllTracksAT(createObserver()).execute();
            }
        });

        //support
        rootView.findViewById(R.id.pref_support_key).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Builds a diagnostic block for the message body: device, app version, and the
                // driver tag only when a user session exists, otherwise the words not logged in.
                String info = "======\n" +
                        "Following information will help us to identify your problem. Please do not delete it.\n" +
                        "======\n" +
                        "Device: " + TrackAttackApp.getInstance().getDeviceName() + "\n" +
                        "Application version: " + TrackAttackApp.getInstance().getVersionName() + "\n" +
                        "Driver: " + (UserDataCache.isLoggedIn(getActivity()) ? UserDataCache.getSession(getActivity()).getDriverTag() : "not logged in") + "\n" +
                        "======\n";
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/message");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail-service.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Track Attack Android support request");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, info);
                // A chooser lets the user pick any app that handles ACTION_SEND, not only a
                // default mail client.
                getActivity().startActivity(Intent.createChooser(emailIntent, "Send via e-mail"));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // Applies the app's common font to this view and the views below it.
        UIUtils.setCommonFontCascade(rootView);
        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        GAUtils.sendView("SettingsScreen");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Returns early when the fragment is no longer attached, because the lookups below need an
        // activity.
        if (getActivity() == null)
        {
            return;
        }
        // If a cache task is still running, it is given a fresh observer bound to this fragment so
        // that progress shows up again after a pause or a rebuild.
        if (TrackAttackApp.getInstance().getCacheAllTracksAsyncTask() != null)
        {
            CacheAllTracksAT atCurrent = (CacheAllTracksAT) TrackAttackApp.getInstance().getCacheAllTracksAsyncTask();
            atCurrent.setObserver(createObserver());
        }
        TextView appAbout = (TextView) rootView.findViewById(R.id.txt_app_about);
        // Locale.US fixes the formatting so the about text does not depend on the device locale.
        appAbout.setText(String.format(Locale.US, "%s %s", getString(R.string.app_name), TrackAttackApp.getInstance().getVersionName()));
        updateAutoStartText();
        // The cache count may have changed while paused: with the observer detached, onCacheEnds
        // is not delivered, so the count is reloaded here.
        updateTracksCacheText();
        updateCsvSeparatorText();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Detaching the observer stops the running task from calling into this fragment's dialog
        // and views while it is not in the foreground.
        if (TrackAttackApp.getInstance().getCacheAllTracksAsyncTask() != null)
        {
            CacheAllTracksAT atCurrent = (CacheAllTracksAT) TrackAttackApp.getInstance().getCacheAllTracksAsyncTask();
            atCurrent.setObserver(null);
        }
        if (cacheDialog != null)
        {
            try
            {
                // Dismissing can throw if the window is already gone; that is ignored, and the
                // finally block still clears the field so the next progress message creates a new
                // dialog.
                cacheDialog.dismiss();
            }
            catch (Exception ignore)
            {
            }
            finally
            {
                cacheDialog = null;
            }
        }
    }

    //creates an observer for background cache tracks
    private CacheAllTracksAT.CacheTracksObserver createObserver()
    {
        // Both callbacks share the cacheDialog field with onPause: the first message creates the
        // dialog, later ones only change its text, and the end callback dismisses it and clears
        // the field.
        return new CacheAllTracksAT.CacheTracksObserver()
        {
            @Override
            public void onShowMessage(String messageToShow)
            {
                if (cacheDialog == null)
                {
                    //Start a new dialog which cannot be hidden
                    cacheDialog = initCacheDialog(getSherlockActivity(), messageToShow);
                    // Created lazily, so a task that ends before sending any message never shows a
                    // dialog.
                    cacheDialog.show();
                }
                else
                {
                    try
                    {
                        //if there is an update - update text
                        cacheDialog.setMessage(messageToShow);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            @Override
            public void onCacheEnds(String finalMessage)
            {
                //finish cache task
                if (cacheDialog != null)
                {
                    try
                    {
                        cacheDialog.dismiss();
                    }
                    catch (Exception e)
                    {
                    }
                    finally
                    {
                        cacheDialog = null;
                    }
                }
                //update view
                if (getSherlockActivity() != null)
                {
                    Toast.makeText(getSherlockActivity(), finalMessage, Toast.LENGTH_SHORT).show();
                    updateTracksCacheText();
                }
            }
        };
    }

    //sets correct text in auto start text view
    private void updateAutoStartText()
    {
        TextView txtAutoStartDesc = (TextView) rootView.findViewById(R.id.txt_pref_auto_start_limit);
        // Joins the summary, the trigger value and the unit name with spaces; for example, a
        // trigger of 50 and a unit name U gives "<summary> 50 U".
        String text = getString(R.string.pref_auto_start_limit_summary) + " " + PreferenceStorage.getAutoStartTriggerValue(getActivity()) + " " + PreferenceStorage.getCurrentUnits(getActivity());
        txtAutoStartDesc.setText(text);
    }

    //sets correct text in track cache text view
    private void updateTracksCacheText()
    {
        TextView txtCache = (TextView) rootView.findViewById(R.id.txt_cached_tracks);
        // The cached track count is turned into a string before being passed to the resource's
        // format pattern.
        String text = getString(R.string.pref_cache_all_tracks_name) + " " + String.format(getString(R.string.pref_cache_all_tracks_cached_number), "" + LocalDataAccess.getCachedTracksCount());
        txtCache.setText(text);
    }

    //sets correct text in csv separator text view
    private void updateCsvSeparatorText()
    {
        TextView txtCsvSeparatorValue = (TextView) rootView.findViewById(R.id.txt_csv_separator_current_value);
        String text = getString(R.string.pref_csv_separator_current_value);
        // CSV_SEPARATOR_VALUES and CSV_SEPARATOR_NAMES are treated as parallel arrays: the name at
        // index i is shown for the value at index i. If the stored separator matches no value, the
        // resource text is shown without formatting.
        for (int i = 0; i < CsvFileExporter.CSV_SEPARATOR_VALUES.length; i++)
        {
            if (PreferenceStorage.getCsvSeparator(TrackAttackApp.getInstance()).equals(CsvFileExporter.CSV_SEPARATOR_VALUES[i]))
            {
                text = String.format(text, CsvFileExporter.CSV_SEPARATOR_NAMES[i]);
            }
        }
        txtCsvSeparatorValue.setText(text);
    }

    //inverts checkbox's state
    private void updateBooleanPreference(int cbId)
    {
        // The null check skips ids that are not found in this layout.
        CheckBox cb = (CheckBox) rootView.findViewById(cbId);
        if (cb != null)
        {
            boolean val = cb.isChecked();
            // setChecked fires the checkbox's OnCheckedChangeListener, which is where the
            // preference is actually saved.
            cb.setChecked(!val);
        }
    }

    //generates a display name for a camcorder profile
    private String generateCamcoderProfileName(int profileId)
    {
        String string;
        // The default branch catches any id not listed, so every input gets a label; writing it
        // first does not change which case matches.
        switch (profileId)
        {
            default:
            {
                string = getString(R.string.lbl_video_quality_default);
            }
            break;
            case CamcorderProfile.QUALITY_480P:
            {
                string = getString(R.string.lbl_video_quality_480);
            }
            break;
            case CamcorderProfile.QUALITY_720P:
            {
                string = getString(R.string.lbl_video_quality_720);
            }
            break;
            case CamcorderProfile.QUALITY_1080P:
            {
                string = getString(R.string.lbl_video_quality_1080);
            }
            break;
            case CamcorderProfile.QUALITY_HIGH:
            case CamcorderProfile.QUALITY_LOW:
            {
                // HIGH and LOW are not fixed sizes, so the real profile is fetched and its frame
                // width and height are put into the label pattern, for example 1280 and 720 for a
                // 720p profile. A null profile shows a dash.
                CamcorderProfile profile = CamcorderProfile.get(profileId);
                String profilePatern = getString(profileId == CamcorderProfile.QUALITY_HIGH ? R.string.lbl_video_quality_hi : R.string.lbl_video_quality_low);
                string = (profile == null) ? getString(R.string.common_dash) : String.format(profilePatern, profile.videoFrameWidth, profile.videoFrameHeight);
            }
            break;
        }
        return string;
    }

    //creates a dialog to show while downloading tracks
    private ProgressDialog initCacheDialog(Activity activity, String lastDialogMessage)
    {
        ProgressDialog cacheDialog = new ProgressDialog(activity);
        cacheDialog.setTitle(R.string.title_dialog_cache_all_tracks);
        // A null message falls back to the default download text, so the dialog never opens empty.
        cacheDialog.setMessage(lastDialogMessage == null ? getString(R.string.msg_dialog_cache_all_tracks_download_message) : lastDialogMessage);
        cacheDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the user cannot dismiss it while tracks download; it closes only from
        // onCacheEnds or onPause.
        cacheDialog.setCancelable(false);
        return cacheDialog;
    }

    //shows dialog for choosing a CSV separator
    private void showCsvSeparatorDialog()
    {
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        bld.setTitle(R.string.pref_csv_separator_name);
        bld.setItems(CsvFileExporter.CSV_SEPARATOR_NAMES, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                // The list was built from CSV_SEPARATOR_NAMES, so the clicked index selects the
                // matching entry in CSV_SEPARATOR_VALUES.
                PreferenceStorage.setCsvSeparator(getActivity(), CsvFileExporter.CSV_SEPARATOR_VALUES[item]);
                updateCsvSeparatorText();
            }
        });
        bld.create().show();
    }

    //shows a dialog to choose camcoder profile
    private void showChangeVideoQualityDialog()
    {
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        bld.setTitle(R.string.pref_video_quality_name);
        // Kept final so the click handler can use the same list; the clicked index then maps back
        // to the same profile id that produced the label.
        final List<Integer> availableProfiles = PreferenceStorage.getAvailableCamcoderProfiles();
        String[] profNames = new String[availableProfiles.size()];
        for (int i = 0; i < profNames.length; i++)
        {
            profNames[i] = generateCamcoderProfileName(availableProfiles.get(i));
        }
        bld.setItems(profNames, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                PreferenceStorage.setVideoQualityProfile(getActivity(), availableProfiles.get(item));
                TextView txtVideoDesc = (TextView) rootView.findViewById(R.id.txt_pref_video_recorder_summary);
                // The label is rebuilt from the value read back from storage, so the summary shows
                // what was actually saved.
                String camcoderProfileName = generateCamcoderProfileName(PreferenceStorage.getVideoQualityProfile(getActivity()));
                // The warning depends on the label text: it appears whenever the generated label
                // contains "1080", and the new choice is still saved and shown.
                if (camcoderProfileName.contains("1080"))
                {
                    AlertDialog.Builder bldw = new AlertDialog.Builder(getActivity());
                    bldw.setTitle(R.string.common_warning);
                    bldw.setMessage(R.string.warn_1080p_crash);
                    bldw.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    bldw.create().show();
                }
                txtVideoDesc.setText(camcoderProfileName);
            }
        });
        bld.create().show();
    }

    //shows a dialog to choose a SoundAlarmMode
    private void showSoundAlarmModeDialog()
    {
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        bld.setTitle(R.string.pref_sound_alarm_mode_name);
        // The order NONE, SCREEN_OFF_ONLY, ALWAYS must match the declaration order of
        // SoundAlarmMode, because the clicked index is used directly into values().
        String[] soundModes = new String[]{getString(SoundAlarmMode.getTextName(SoundAlarmMode.NONE)),
                getString(SoundAlarmMode.getTextName(SoundAlarmMode.SCREEN_OFF_ONLY)),
                getString(SoundAlarmMode.getTextName(SoundAlarmMode.ALWAYS))};
        bld.setItems(soundModes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                // The item index selects the constant from values(); this relies on the list above
                // following the enum's declaration order.
                PreferenceStorage.setSoundAlarmMode(getActivity(), SoundAlarmMode.values()[item]);
                TextView txtSoundAlarmMode = (TextView) rootView.findViewById(R.id.txt_pref_sound_alarm_mode_summary);
                txtSoundAlarmMode.setText(SoundAlarmMode.getTextName(PreferenceStorage.getSoundAlarmMode(getActivity())));
            }
        });
        bld.create().show();
    }

    //shows a dialog to choose race recording view type
    private void showRaceViewTypeDialog()
    {
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        bld.setTitle(R.string.pref_race_recording_view_name);
        // The five items must follow the declaration order of RaceViewType, because the click
        // handler looks up values()[item]; each item shows the mode's name with its description
        // beneath it.
        TwoLineItemAdapter.TwoLineItem[] items = new TwoLineItemAdapter.TwoLineItem[]{
                new TwoLineItemAdapter.TwoLineItem(getString(RaceViewType.NORMAL.getTextName()), getString(RaceViewType.NORMAL.getTextDesc())),
                new TwoLineItemAdapter.TwoLineItem(getString(RaceViewType.PREDICTIVE_TIMING.getTextName()), getString(RaceViewType.PREDICTIVE_TIMING.getTextDesc())),
                new TwoLineItemAdapter.TwoLineItem(getString(RaceViewType.LAST_LAP.getTextName()), getString(RaceViewType.LAST_LAP.getTextDesc())),
                new TwoLineItemAdapter.TwoLineItem(getString(RaceViewType.AVERAGE_SPEED.getTextName()), getString(RaceViewType.AVERAGE_SPEED.getTextDesc())),
                new TwoLineItemAdapter.TwoLineItem(getString(RaceViewType.NOTHING.getTextName()), getString(RaceViewType.NOTHING.getTextDesc()))};
        TwoLineItemAdapter adapter = new TwoLineItemAdapter(getActivity(), items);
        bld.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                // Saves the chosen mode, then reads it back to refresh the summary, so the text
                // shows what storage holds.
                PreferenceStorage.setRaceDisplayMode(getActivity(), RaceViewType.values()[item]);
                TextView txtRaceView = (TextView) rootView.findViewById(R.id.txt_race_recording_view_summary);
                txtRaceView.setText(PreferenceStorage.getRaceDisplayMode(getActivity()).getTextName());
            }
        });
        bld.create().show();
    }

}
