/*
 * Adapts a Playlist to a RecyclerView. The row count and each row's text are read from the
 * playlist, the row layout comes from the caller, and the row at the playlist's current index gets
 * a highlight colour. Each RowHolder registers itself as the row's click and context-menu listener
 * and passes the row's adapter position on to the two listeners given to the constructor.
 * setPlaylist swaps the data source and rebinds every row.
 */
package com.pelverel.greendaylagu;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description; the current track's row
 * is marked. Taps and context menus go to the screen by position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	/**
	 * Receives the adapter position of the tapped row.
	 */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	/**
	 * Lets the screen fill the context menu itself, using the position of the row that was
	 * long-pressed.
	 */
	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * Inflated for every row, and it must contain TextViews with ids row_title and row_description
	 * for RowHolder to find.
	 */
	private final int rowLayoutResId;
	private final int currentColor;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
		// Resolved once here and reused for every bind.
		this.currentColor = context.getResources().getColor(R.color.current_track);
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A full refresh, because nothing here compares the old list with the new one.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		// Returns null while no playlist is set; otherwise out-of-range positions are left to
		// Playlist.getItem.
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// Reports zero rows while the playlist is null, so onBindViewHolder is never called
		// without a playlist.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Colour 0 is fully transparent, so a recycled row that was once current loses its
		// highlight when it is bound to any other position.
		holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? currentColor : 0);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			// The holder is its own listener for both events, so it can report its position when
			// they fire.
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is changing,
			// and the listener receives that value as is.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
