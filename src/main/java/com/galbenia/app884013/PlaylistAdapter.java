/*
 * Binds a Playlist's AudioItems to rows inflated from the layout id given at construction. Each
 * row shows a title, in bold for the playlist's current index, and a description that is hidden
 * when empty. A tap or long press goes from the row's ViewHolder to one of the two listeners with
 * the row's adapter position, and the adapter keeps no selection state of its own. setPlaylist
 * swaps the whole list and redraws every row, and a null playlist reads as an empty list.
 */
package com.galbenia.app884013;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in a screen's row layout (TextViews title and description). A tap
 * calls the click listener; a long press opens the row's context menu, which the menu listener
 * fills and the activity's onContextItemSelected handles.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	/**
	 * Receives the adapter position of a tapped row.
	 */
	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	public interface TrackMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayout;
	/**
	 * Null means no rows; getItem and getItemCount check for it.
	 */
	private Playlist playlist;

	PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
									Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// This is a full refresh, since the old and new playlists are not compared.
		notifyDataSetChanged();
	}

	/**
	 * Null when there is no item at that position.
	 */
	Object getItem(int position) {
		return (playlist != null ? playlist.getItem(position) : null);
	}

	@Override
	public int getItemCount() {
		return (playlist != null ? playlist.size() : 0);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// The playlist is non-null here, since getItemCount is 0 without one and so no row gets
		// bound.
		AudioItem item = playlist.getItem(position);

		holder.title.setText(item.title);
		// The current track stands out in bold.
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// GONE rather than INVISIBLE gives the description's space back to the layout when there
		// is no description.
		holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE
				: View.GONE);
	}

	/**
	 * The class is inner, not static, so the holder can reach the adapter's listeners.
	 */
	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		ViewHolder(View view) {
			super(view);
			title = (TextView)view.findViewById(R.id.title);
			description = (TextView)view.findViewById(R.id.description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row's position is
			// pending in a layout change, and that value is passed on unchanged.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
