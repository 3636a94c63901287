package com.lannenix.waletsuper;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows one row per track of a playlist in the screen's row layout: the title in row_title, bold
 * for the current track, and the description in row_description, hidden when there is none.
 */
public class PlaylistAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist, or the same one after its tracks or current track changed. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() { return (playlist == null) ? 0 : playlist.size(); }

    @Override
    public AudioItem getItem(int position) { return (playlist == null) ? null : playlist.getItem(position); }

    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View row = (convertView != null) ? convertView : inflater.inflate(rowLayout, parent, false);
        final AudioItem item = getItem(position);
        final TextView title = row.findViewById(R.id.row_title);
        title.setText(item.getTitle());
        title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        final TextView description = row.findViewById(R.id.row_description);
        final String text = item.getDescription();
        description.setText(text);
        description.setVisibility((text == null || text.length() == 0) ? View.GONE : View.VISIBLE);
        return row;
    }
}
