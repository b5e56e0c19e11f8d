/*
 * Shows the station's recently played songs in a list. Each time the fragment resumes, it fetches
 * the history on a new background thread, turns each track into a Song, and swaps the finished
 * list into the adapter's list on the UI thread. That list is the object the adapter was built
 * with, so it is only changed in place and only on the UI thread.
 */
package com.melnetor.mfdf29a397;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {

    Activity activity;
    ArrayList<Song> songs = new ArrayList<>();
    View rootView;
    SongHistoryListAdapter songHistoryListAdapter;

    /**
     * The activity is kept for posting back to the UI thread; a context that is not an Activity
     * leaves it null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            this.activity =(Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.song_history, container, false);
        initListView();
        return rootView;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // Runs on every resume, so returning to the fragment reloads the list; onCreateView has
        // already built the adapter by then.
        getHistory();
        super.onResume();
    }

    private void initListView() {
        songHistoryListAdapter = new SongHistoryListAdapter(rootView.getContext(), songs);
        ListView listView = rootView.findViewById(R.id.lvMain);
        listView.setAdapter(songHistoryListAdapter);
    }

    private void getHistory() {
        new Thread() {
            @Override
            public void run() {
                JSONObject historyObject = APIManager.getDataFromServer("History");
                ConfigSingleton configSingleton = ConfigSingleton.getInstance();

                // A failed request leaves the shown list unchanged.
                if (historyObject != null) {
                    try {
                        JSONArray tracksArray = historyObject.getJSONArray("tracks");
                        // Songs are collected in a separate list first, so the shown list is never
                        // touched off the UI thread and a JSON error partway through leaves it as
                        // it was.
                        final ArrayList<Song> loaded = new ArrayList<>();
                        for (int i = 0; i < tracksArray.length(); i++) {

                            JSONObject jsonObject = tracksArray.getJSONObject(i);

                            String title;
                            String musicArtist;
                            // The title splits at the first " - ": "Artist - Song" gives artist
                            // Artist and title Song, while a title without the separator keeps an
                            // empty artist.
                            if(!jsonObject.getString("title").contains(" - ")) {
                                title = jsonObject.getString("title");
                                musicArtist = "";
                            } else {
                                String[] streamTitleSplit = jsonObject.getString("title").split(" - ", 2);
                                title = streamTitleSplit[1];
                                musicArtist = streamTitleSplit[0];
                            }

                            // Only live streams get an artwork URL; the large image and the time
                            // are always left empty here.
                            if(configSingleton.getLive()) {
                                loaded.add(new Song(title, musicArtist, jsonObject.getString("artwork_url"), "", ""));
                            } else {
                                loaded.add(new Song(title, musicArtist, "", "", ""));
                            }
                        }

                        // The adapter's list is refilled and the change reported on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songs.clear();
                                songs.addAll(loaded);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
        }.start();



    }
}
