/*
 * Shows the race history as a list in one of four display modes, each backed by its own adapter
 * that keeps its data while other modes are shown. onCreate registers a local broadcast receiver,
 * onCreateView finds the mode buttons, and onActivityCreated wires the listeners, restores the
 * saved mode and creates the adapters; onStart then calls setListMode, which swaps the adapter in
 * and runs HistoryLoader only when that adapter is empty. In NORMAL mode, scrolling to the bottom
 * runs HistoryNormalRacesPageLoader to append the races after the adapter's last item. A long
 * click there starts a multi-select action mode whose remove action deletes races in the
 * background, then clears every adapter and reloads. Taps are passed to the host activity when it
 * implements HistoryItemSelectedListener.
 */
package com.dalnevan.trackattack.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalnevan.trackattack.R;
import com.dalnevan.trackattack.adapters.HistoryItemAdapter;
import com.dalnevan.trackattack.adapters.HistoryItemAdapterWithGrouping;
import com.dalnevan.trackattack.data.FileDataAccess;
import com.dalnevan.trackattack.data.RaceMarkers;
import com.dalnevan.trackattack.data.db.LocalDataAccess;
import com.dalnevan.trackattack.data.remote.RM_Race;
import com.dalnevan.trackattack.data.upload.RM_RaceDataUpload;
import com.dalnevan.trackattack.data.viewmodel.LapWithRace;
import com.dalnevan.trackattack.data.viewmodel.LapsByTrackViewModel;
import com.dalnevan.trackattack.data.viewmodel.RaceDisplayMode;
import com.dalnevan.trackattack.utils.GAUtils;
import com.dalnevan.trackattack.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class HistoryFragment extends SherlockListFragment {

    /**
     * Bundle key for the mode's ordinal. onActivityCreated turns it back into a mode by indexing
     * RaceDisplayMode.values(), so reordering that enum changes what a saved value maps to.
     */
    private static final String SAVED_RACES_MODE = "RACES_MODE";

    /**
     * Number of races asked for in each query: the first NORMAL load, which passes a null anchor,
     * and each page appended after the adapter's last item.
     */
    private static int RACES_PAGE_SIZE = 13;

    /**
     * Action of the local broadcast handled by historyRefreshedReceiver.
     */
    public static final String BROADCAST_HISTORY_RELOADED = "com.dalnevan.trackattack.BROADCAST_HISTORY_RELOADED";
    /**
     * Optional int extra holding a RaceDisplayMode ordinal. If it is present, only the favorite
     * laps or favorite races adapter is cleared. If it is absent, the normal and fast laps
     * adapters are cleared and paging is turned back on.
     */
    public static final String BROADCAST_HISTORY_RELOADED_MODE = "history_mode";

    /**
     * Mode buttons and label are found in onCreateView, get click listeners in onActivityCreated
     * and get their selected or unselected images in setListMode.
     */
    private ImageView btnFavMode;
    private ImageView btnAllRacesMode;
    private ImageView btnFastLapMode;
    private ImageView btnTrackMode;
    private TextView txtRaceMode;

    /**
     * Adapter for NORMAL mode and the only one filled page by page; action-mode selection reads
     * its rows.
     */
    private HistoryItemAdapter normalAdapter;

    /**
     * Adapter for FAVORITE_RACES, filled in one query.
     */
    private HistoryItemAdapter favsAdapter;

    /**
     * Grouped adapter for FAVORITE_LAPS; its rows are read as LapWithRace when tapped.
     */
    private HistoryItemAdapterWithGrouping favLapsAdapter;

    /**
     * Grouped adapter for FASTEST_LAPS_BY_TRACKS.
     */
    private HistoryItemAdapterWithGrouping fastLapsAdapter;

    /**
     * Current mode, read by the click, long-click and scroll listeners and by both loaders when
     * they start.
     */
    private RaceDisplayMode mode = RaceDisplayMode.NORMAL;

    /**
     * Empty-view text, switched to the loading text while HistoryLoader runs and to the
     * empty-history text when it ends.
     */
    private TextView empty;

    /**
     * Set while a page loader runs so repeated onScroll calls don't start a second one.
     * hasMoreRacesForNormalMode turns false after a null or empty page and is reset when the
     * full history is reloaded.
     */
    private boolean isPageLoadInProgress = false;
    private boolean hasMoreRacesForNormalMode = true;

    /**
     * Non-null only while multi-select is active. It is set in onCreateActionMode and cleared in
     * onDestroyActionMode, onPause and setListMode.
     */
    private ActionMode actionMode;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps do nothing unless the host activity implements HistoryItemSelectedListener.
                if (getActivity() != null && getActivity() instanceof HistoryItemSelectedListener) {
                    switch (mode) {
                        case NORMAL:
                        case FAVORITE_RACES:
                            // While selecting, a tap changes the selection instead of opening a
                            // race. In CHOICE_MODE_MULTIPLE the ListView has already toggled the
                            // check before this listener runs, so onListItemCheck only recounts
                            // (updateCheck false) and the row background is set from the new check
                            // state.
                            if (actionMode != null) {
                                onListItemCheck(position, false);
                                if (getListView().isItemChecked(position)) {
                                    if (view != null) {
                                        view.setBackgroundColor(0x9934b5e4);
                                    }
                                } else {
                                    if (view != null) {
                                        view.setBackgroundColor(Color.TRANSPARENT);
                                    }
                                }
                            } else {
                                // Outside selection the race at the tapped position is sent to the
                                // activity.
                                HistoryItemAdapter adapter = (HistoryItemAdapter) getListAdapter();
                                ((HistoryItemSelectedListener) getActivity()).onRaceSelected(adapter.getItem(position));
                            }
                            return;
                        case FAVORITE_LAPS:
                        case FASTEST_LAPS_BY_TRACKS:
                            // In the lap modes the row is read as a LapWithRace, and the activity
                            // gets both the race and the lap id.
                            HistoryItemAdapterWithGrouping adapterWithGrouping = (HistoryItemAdapterWithGrouping) getListAdapter();
                            LapWithRace lwr = (LapWithRace) adapterWithGrouping.getItem(position);
                            ((HistoryItemSelectedListener) getActivity()).onRaceSelected(lwr.race, lwr.lap.getLapID());
                            return;
                    }

                    // Reached only for a mode that none of the cases above returns from.
                    throw new AssertionError("Unexpected history mode: " + mode);
                }
            }
        });
        this.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean isConsumed;
                // Only NORMAL consumes long clicks, so selection can be started only from the
                // all-races list.
                switch (mode) {
                    case NORMAL:
                        isConsumed = true;
                        // During selection a long click does not change the check state by itself,
                        // so onListItemCheck is told to toggle it (updateCheck true) before the
                        // background is set.
                        if (actionMode != null) {
                            onListItemCheck(position, true);
                            if (view != null) {
                                view.setBackgroundColor(getListView().isItemChecked(position) ? 0x9934b5e4 : Color.TRANSPARENT);
                            }
                        } else {
                            // First long click: multiple choice is switched on and the row checked
                            // before the action mode starts, so the count and title match the one
                            // checked row.
                            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                            getListView().setItemChecked(position, true);
                            getSherlockActivity().startActionMode(actionModeCallback);
                        }
                        break;
                    case FAVORITE_LAPS:
                    case FASTEST_LAPS_BY_TRACKS:
                        isConsumed = false;
                        break;
                    case FAVORITE_RACES:
                        isConsumed = false;
                        break;
                    default:
                        isConsumed = false;
                        break;
                }
                return isConsumed;
            }
        });
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(
                    AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount
            ) {
                // Pages load when the last row is visible, no page load is running and more races
                // are expected. For example, first 0, visible 10, total 10 starts a load. A zero
                // total is skipped so an empty list waiting for HistoryLoader does not start a
                // page load.
                if (hasMoreRacesForNormalMode) {
                    if (!isPageLoadInProgress && (firstVisibleItem + visibleItemCount == totalItemCount)) {
                        if (mode == RaceDisplayMode.NORMAL && totalItemCount != 0) {
                            new HistoryNormalRacesPageLoader().execute();
                        }
                    }
                }
            }
        });
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_RACES_MODE)) {
            // Maps the saved ordinal back to a mode; with no saved state the list starts in
            // NORMAL.
            mode = RaceDisplayMode.values()[savedInstanceState.getInt(SAVED_RACES_MODE)];
        } else {
            mode = RaceDisplayMode.NORMAL;
        }
        if (normalAdapter == null) {
            normalAdapter = new HistoryItemAdapter(getActivity());
            favsAdapter = new HistoryItemAdapter(getActivity());
            favLapsAdapter = new HistoryItemAdapterWithGrouping(getActivity());
            fastLapsAdapter = new HistoryItemAdapterWithGrouping(getActivity());
        }

        // Buttons switch mode without forcing, so tapping the button of the current mode changes
        // nothing.
        btnFavMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setListMode(RaceDisplayMode.FAVORITE_RACES, false);
            }
        });
        btnAllRacesMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setListMode(RaceDisplayMode.NORMAL, false);
            }
        });
        btnFastLapMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setListMode(RaceDisplayMode.FAVORITE_LAPS, false);
            }
        });
        btnTrackMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setListMode(RaceDisplayMode.FASTEST_LAPS_BY_TRACKS, false);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the mode as its ordinal; onActivityCreated restores it by the same index.
        outState.putInt(SAVED_RACES_MODE, mode.ordinal());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views found here are used in onActivityCreated, which runs after this method.
        View v = inflater.inflate(R.layout.fragment_history, container, false);
        UIUtils.setCommonFontCascade(v);
        empty = (TextView) v.findViewById(android.R.id.empty);

        btnFavMode = (ImageView) v.findViewById(R.id.btn_fav);
        btnAllRacesMode = (ImageView) v.findViewById(R.id.btn_all_races);
        btnFastLapMode = (ImageView) v.findViewById(R.id.btn_fastest_lap);
        btnTrackMode = (ImageView) v.findViewById(R.id.btn_by_track);
        txtRaceMode = (TextView) v.findViewById(R.id.txt_race_display_mode);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filterStatusChanged = new IntentFilter(BROADCAST_HISTORY_RELOADED);
        // Registered in onCreate and removed in onDestroy, so broadcasts are received while the
        // fragment is stopped as well. The receiver reloads only when the fragment is visible; a
        // cleared adapter is otherwise reloaded by onStart because it is empty.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(historyRefreshedReceiver, filterStatusChanged);
    }

    @Override
    public void onStart() {
        super.onStart();
        GAUtils.sendView("HistoryScreen");
        // Forcing the mode applies the button images and adapter for the current or restored mode,
        // and loads it if its adapter is empty, for example after a broadcast cleared it while the
        // fragment was hidden.
        setListMode(mode, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends selection on pause, so checked rows and the action bar do not survive leaving the
        // screen.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public void onDestroy() {
        // Any exception from unregistering is ignored so super.onDestroy still runs.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(historyRefreshedReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    private final BroadcastReceiver historyRefreshedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Adapters exist only after onActivityCreated, so broadcasts arriving earlier are
            // ignored.
            if ((normalAdapter != null) && (fastLapsAdapter != null) && (favLapsAdapter != null) &&
                    favsAdapter != null) {
                if (intent.hasExtra(BROADCAST_HISTORY_RELOADED_MODE)) {
                    // Local mode is read from the extra and shadows the field. An extra naming
                    // another mode clears nothing but still reloads the list shown now.
                    RaceDisplayMode mode = RaceDisplayMode.values()[intent.getIntExtra(BROADCAST_HISTORY_RELOADED_MODE, 0)];
                    if (mode == RaceDisplayMode.FAVORITE_LAPS) {
                        favLapsAdapter.clear();
                    }
                    if (mode == RaceDisplayMode.FAVORITE_RACES) {
                        favsAdapter.clear();
                    }
                } else {
                    normalAdapter.clear();
                    fastLapsAdapter.clear();
                    hasMoreRacesForNormalMode = true;
                }
                // HistoryLoader clears and reloads the adapter of the current mode, which may not
                // be the adapter cleared above.
                if (isVisible()) {
                    new HistoryLoader().executeLegacy();
                }
            }
        }
    };

    // region Selection callback
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The remove item handled in onActionItemClicked comes from this menu.
            mode.getMenuInflater().inflate(R.menu.activity_main, menu);
            actionMode = mode;
            // Title for the first selection; onListItemCheck writes later counts.
            mode.setTitle("1 race selected");
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            // Only positions inside normalAdapter are read, so removal always works on NORMAL
            // rows.
            SparseBooleanArray checked = getListView().getCheckedItemPositions();
            if (item.getItemId() == R.id.menu_race_remove){
                // Races are gathered before mode.finish() below, because finishing runs
                // onDestroyActionMode, which clears the checked positions; the dialog callbacks
                // use this list.
                final ArrayList<RM_Race> races = new ArrayList<RM_Race>();
                for (int i = 0; i < normalAdapter.getCount(); i++) {
                    if (checked.get(i)) {
                        races.add(normalAdapter.getItem(i));
                    }
                }

                AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
                bld.setTitle(R.string.title_races_deletion_confirmation);
                // Message is formatted with the number of races to delete.
                bld.setMessage(String.format(getString(R.string.msg_races_deletion_warn),races.size()));
                bld.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        proceedRacesDeletion(races);
                        dialog.dismiss();
                    }
                });
                bld.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                bld.create().show();
                // Selection ends as soon as the dialog opens; races are deleted only if the
                // positive button is pressed.
                mode.finish();
            }
            // Every action item is reported as handled.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing choices and resetting on-screen row backgrounds stops recycled rows from
            // keeping the highlight. Choice mode returns to none and actionMode to null, so taps
            // open races again.
            getListView().clearChoices();
            for (int i = 0; i < getListView().getChildCount(); i++) {
                if (getListView().getChildAt(i) != null) {
                    getListView().getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                }
            }
            getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
            actionMode = null;
        }
    };

    // endregion

    private void onListItemCheck(int position, boolean updateCheck) {
        // The count covers checked positions inside normalAdapter only. If it is zero the action
        // mode ends; otherwise the title shows the count. For example, with rows 2 and 5 checked
        // the title becomes "2 races selected".
        if (actionMode != null) {
            if (updateCheck) {
                getListView().setItemChecked(position, !getListView().isItemChecked(position));
            }
            int checked = 0;
            SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
            for (int i = 0; i < normalAdapter.getCount(); i++) {
                if (checkedItems.get(i)) {
                    checked++;
                }
            }
            int all = getListView().getCheckedItemPositions().size();
            if (checked == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(checked + " races selected");
                actionMode.invalidate();
            }
        }
    }

    private void proceedRacesDeletion(final List<RM_Race> racesToDelete){
        // Non-cancelable spinner that stays up while races are deleted and the list reload starts.
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setCancelable(false);
        dialog.setTitle(R.string.title_deleting_session_objects);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(R.string.msg_deleting_races_objects));
        dialog.show();
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // For each race the record is dropped, its markers are flagged for deletion on the
                // server, any upload record is dropped, its files are removed and the markers are
                // saved.
                for (RM_Race race : racesToDelete){
                    LocalDataAccess.drop(race);
                    //инициализируем флаг удаления сессии на сервере
                    RaceMarkers rm = LocalDataAccess.getRaceMarkers(race.getRaceID());
                    rm.setSheduledForDeletionFromServer(true);
                    //выполняем зачистку
                    RM_RaceDataUpload upload = LocalDataAccess.getRaceDataUpload(race.getRaceID());
                    if (upload != null){
                        LocalDataAccess.drop(upload);
                    }
                    FileDataAccess.dropRaceObjects(race);
                    // Markers are saved after the race record is dropped, so the flag for
                    // server-side deletion outlives the race itself.
                    LocalDataAccess.update(rm);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result){
                // All four adapters are cleared because a deleted race can appear in any mode.
                // Paging is turned back on, and only the current mode is reloaded; the others
                // reload when they are shown, since they are now empty.
                HistoryFragment.this.normalAdapter.clear();
                HistoryFragment.this.fastLapsAdapter.clear();
                HistoryFragment.this.favsAdapter.clear();
                HistoryFragment.this.favLapsAdapter.clear();
                HistoryFragment.this.hasMoreRacesForNormalMode = true;
                new HistoryLoader().executeLegacy();
                dialog.dismiss();
            }
        }.execute();
    }

    @SuppressLint("NewApi")
    private void setListMode(RaceDisplayMode mode, boolean forceRefresh) {
        Timber.i("set list mode: old:" + this.mode.toString() + " new:" + mode.toString() + " force:" + forceRefresh);
        // Does nothing when the mode is unchanged and the change is not forced.
        if (mode != this.mode || forceRefresh) {
            this.mode = mode;
            // All icons are reset to the unselected image before the switch sets the selected one.
            btnFavMode.setImageResource(R.drawable.ic_action_fav);
            btnAllRacesMode.setImageResource(R.drawable.ic_action_all_races);
            btnFastLapMode.setImageResource(R.drawable.ic_action_fastest_lap);
            btnTrackMode.setImageResource(R.drawable.ic_action_track);
            switch (this.mode) {
                case FAVORITE_RACES:
                    btnFavMode.setImageResource(R.drawable.ic_action_fav_selected);
                    btnAllRacesMode.setImageResource(R.drawable.ic_action_all_races);
                    btnFastLapMode.setImageResource(R.drawable.ic_action_fastest_lap);
                    btnTrackMode.setImageResource(R.drawable.ic_action_track);
                    txtRaceMode.setText(R.string.lbl_race_display_favorite_race);
                    setListAdapter(favsAdapter);
                    // Leaving NORMAL ends selection, since checked positions refer to
                    // normalAdapter rows.
                    if (actionMode != null) {
                        actionMode.finish();
                        actionMode = null;
                    }
                    break;
                case NORMAL:
                    btnFavMode.setImageResource(R.drawable.ic_action_fav);
                    btnAllRacesMode.setImageResource(R.drawable.ic_action_all_races_selected);
                    btnFastLapMode.setImageResource(R.drawable.ic_action_fastest_lap);
                    btnTrackMode.setImageResource(R.drawable.ic_action_track);
                    txtRaceMode.setText(R.string.lbl_race_display_normal);
                    setListAdapter(normalAdapter);
                    break;
                case FAVORITE_LAPS:
                    btnFavMode.setImageResource(R.drawable.ic_action_fav);
                    btnAllRacesMode.setImageResource(R.drawable.ic_action_all_races);
                    btnFastLapMode.setImageResource(R.drawable.ic_action_fastest_lap_selected);
                    btnTrackMode.setImageResource(R.drawable.ic_action_track);
                    txtRaceMode.setText(R.string.lbl_race_display_favorite_lap);
                    setListAdapter(favLapsAdapter);
                    if (actionMode != null) {
                        actionMode.finish();
                        actionMode = null;
                    }
                    break;
                case FASTEST_LAPS_BY_TRACKS:
                    btnFavMode.setImageResource(R.drawable.ic_action_fav);
                    btnAllRacesMode.setImageResource(R.drawable.ic_action_all_races);
                    btnFastLapMode.setImageResource(R.drawable.ic_action_fastest_lap);
                    btnTrackMode.setImageResource(R.drawable.ic_action_track_selected);
                    txtRaceMode.setText(R.string.lbl_race_display_fast_laps);
                    setListAdapter(fastLapsAdapter);
                    if (actionMode != null) {
                        actionMode.finish();
                        actionMode = null;
                    }
                    break;
                default:
                    throw new AssertionError("Unexpected track display mode: " + this.mode);
            }
            // Loads only an empty adapter, so switching back to a mode that already has data shows
            // it without a new query.
            if (this.getListAdapter().isEmpty()) {
                new HistoryLoader().executeLegacy();
            }
        }
    }

    /**
     * Every step works on the mode and adapter captured when the load starts.
     */
    private class HistoryLoader extends AsyncTask<Void, Void, Object> {
        /**
         * Mode and adapter are captured on the UI thread, so the result is stored in the adapter
         * that was active at the start even if the user switches mode during the load.
         */
        private RaceDisplayMode loadMode;
        private ArrayAdapter loadAdapter;

        @Override
        protected void onPreExecute() {
            Timber.i("HISTORY loader pre execute");
            loadMode = mode;
            loadAdapter = (ArrayAdapter) getListAdapter();
            // The adapter is cleared before loading so old rows are not shown next to the new
            // result.
            if (getListAdapter() != null) {
                ((ArrayAdapter) getListAdapter()).clear();
            }
            empty.setText(R.string.common_loading);
        }

        @Override
        protected Object doInBackground(Void... params) {
            Object result = null;
            switch (loadMode) {
                case FAVORITE_RACES:
                    Timber.i("HISTORY loader: loading fav races");
                    result = LocalDataAccess.getFavoriteRaces();
                    break;
                case NORMAL:
                    Timber.i("HISTORY loader: loading initial races");
                    // A null anchor asks for the first page.
                    result = LocalDataAccess.getRaces(null, RACES_PAGE_SIZE);
                    break;
                case FAVORITE_LAPS:
                    Timber.i("HISTORY loader: loading fav laps");
                    result = LocalDataAccess.getFavoriteLapsByTrack();
                    break;
                case FASTEST_LAPS_BY_TRACKS:
                    Timber.i("HISTORY loader: loading fast laps per track");
                    // A failure here is logged and the result stays null.
                    try {
                        result = LocalDataAccess.getFastLapsPerTracks();
                    } catch (Exception e) {
                        Timber.e(e, "loading fast laps per track crash");
                    }
                    break;
                default:
                    throw new AssertionError("Unexpected history mode: " + mode);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Any exception while filling the adapter is logged, and the empty view then shows
            // the empty-history text.
            try {
                switch (loadMode) {
                    case FAVORITE_RACES:
                    case NORMAL:
                        // Logs the race count, or null when the query returned nothing.
                        Timber.i("HISTORY loader: loaded races " + (result == null ? "null" : ((List) result).size()));
                        HistoryItemAdapter adapter = (HistoryItemAdapter) loadAdapter;
                        adapter.setData((List<RM_Race>) result);
                        break;
                    case FAVORITE_LAPS:
                    case FASTEST_LAPS_BY_TRACKS:
                        Timber.i("HISTORY loader: loaded laps " + (result == null ? "null" : ((LapsByTrackViewModel) result).getLapsByTrackList().size()));
                        HistoryItemAdapterWithGrouping adapterWithGrouping = (HistoryItemAdapterWithGrouping) loadAdapter;
                        adapterWithGrouping.setData((LapsByTrackViewModel) result);
                        break;
                    default:
                        throw new AssertionError("Unexpected history mode: " + mode);
                }
                // Set after the data so the empty-history text appears only if the adapter is
                // still empty.
                empty.setText(R.string.msg_history_is_empty);
            } catch (Exception e) {
                Timber.e(e, "filling history list crash");
                empty.setText(R.string.msg_history_is_empty);
            }
        }

        @SuppressLint("NewApi")
        public void executeLegacy() {
            // From Honeycomb the default execute() runs tasks one at a time, so the thread pool
            // lets loads run in parallel; older versions use execute().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                this.execute();
            }
        }
    }

    private class HistoryNormalRacesPageLoader extends AsyncTask<Void, Void, List<RM_Race>> {
        /**
         * footerShown records that the footer was added so it is removed even if the mode changes.
         * pageSkipped marks a run that did not query because the mode was no longer NORMAL.
         */
        private boolean footerShown = false;
        private boolean pageSkipped = false;

        @Override
        protected void onPreExecute() {
            // Set first so onScroll cannot start a second page load while this one runs.
            isPageLoadInProgress = true;
            Timber.i("Normal page loader = pre execute");
            // The footer is added only if the list is still in NORMAL when the load starts.
            if (mode == RaceDisplayMode.NORMAL) {
                HistoryItemAdapter adapter = (HistoryItemAdapter) getListAdapter();
                adapter.showLoadingFooter();
                footerShown = true;
            }
        }

        @Override
        protected List<RM_Race> doInBackground(Void... params) {
            Timber.i("Normal page loader loading...");
            List<RM_Race> result = null;
            // Returns null if the mode left NORMAL; such a skipped page leaves paging on.
            if (mode == RaceDisplayMode.NORMAL) {
                HistoryItemAdapter adapter = (HistoryItemAdapter) getListAdapter();
                // Anchors the query at the adapter's last race, so the page holds up to
                // RACES_PAGE_SIZE races that follow it.
                result = LocalDataAccess.getRaces(adapter.getLastItem(), RACES_PAGE_SIZE);
            } else {
                pageSkipped = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<RM_Race> result) {
            // A null or empty page means no races remain, so paging stops until the next full
            // reload. A page skipped because the mode changed leaves paging on.
            if (!pageSkipped && (result == null || result.isEmpty())) {
                hasMoreRacesForNormalMode = false;
                Timber.i("Normal page loader: loaded " + (result == null ? "null" : "0"));
            }
            // The footer is removed from normalAdapter directly, since the list may now show
            // another adapter.
            if (footerShown) {
                normalAdapter.hideLoadingFooter();
            }
            // The page is appended only if the list is still in NORMAL and a result came back; an
            // empty list appends nothing.
            if (mode == RaceDisplayMode.NORMAL && result != null) {
                Timber.i("Normal page loader: loaded " + result.size());
                HistoryItemAdapter adapter = (HistoryItemAdapter) getListAdapter();
                isPageLoadInProgress = false;
                adapter.addAll(result);
            }
            // Cleared in every case so the next scroll to the bottom can load again.
            isPageLoadInProgress = false;
        }
    }

    /**
     * Implemented by the host activity. Race modes call the one-argument method; lap modes call
     * the one that also passes the tapped lap's id.
     */
    public interface HistoryItemSelectedListener {
        void onRaceSelected(RM_Race race);

        void onRaceSelected(RM_Race race, String lapId);
    }
}
