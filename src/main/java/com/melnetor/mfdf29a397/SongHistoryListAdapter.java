/*
 * Supplies rows for a song history list: each row is inflated from the song_item layout or reused,
 * then filled with one song's title, artist, time and image. Songs come from the list given to the
 * constructor, and images go through the adapter's own ImageLoader.
 */
package com.melnetor.mfdf29a397;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Song> objects;
    public ImageLoader imageLoader;

    SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
        ctx = context;
        // The list is stored by reference, not copied, so getCount and getView read the caller's
        // list directly.
        objects = songs;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader();
        imageLoader.clearCache();
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever the list order changes.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflate only when no recycled row is offered; attachToRoot is false because the list
        // view attaches rows itself.
        if (view == null) {
            view = lInflater.inflate(R.layout.song_item, parent, false);
        }
        // Guards against a position past the end of the list, in which case the view is returned
        // unfilled.
        if(position < getCount()){
            Song song = getSong(position);
            if(song != null){
                ((TextView) view.findViewById(R.id.songTitle)).setText(song.title);
                ((TextView) view.findViewById(R.id.songArtist)).setText(song.artist);
                ((TextView) view.findViewById(R.id.songTime)).setText(song.time);
                imageLoader.DisplayImage(song.imageUrl, view.findViewById(R.id.songImage), R.drawable.avatar);
            }
        }
        return view;
    }

    // Песня по позиции
    Song getSong(int position) {
        return ((Song) getItem(position));
    }
}
