/*
 * Binds a Playlist to RecyclerView rows inflated from the given layout, and passes clicks and
 * context-menu requests to the two listeners by adapter position. setPlaylist swaps the playlist
 * and rebinds every row; while no playlist is set, the list is empty. Each bind reads the
 * playlist's playerState to place the marker.
 */
package ma.omaisa.aghani.Nightcorn;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and a marker on the track the player is on.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * The row's three views are looked up once per inflated row, so binds skip findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView playing;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            playing = (ImageView) view.findViewById(R.id.row_playing);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh is used, since the adapter cannot tell which rows differ.
        notifyDataSetChanged();
    }

    /**
     * The playlist's item, or null without a playlist or for a position out of range.
     */
    public AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, so it follows moved rows. It is
                // RecyclerView.NO_POSITION (-1) for a row whose data is pending.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // The menu's items arrive in the activity's onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Rows are bound only when getItemCount is above zero, which needs a playlist, so
        // playlist.playerState below is reached only with one set.
        AudioItem item = getItem(position);
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;
        holder.title.setText(title != null ? title : "");
        holder.description.setText(description);
        // GONE drops the space of an empty description, so title-only rows are shorter.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

        // The marker shows while the player is busy with this row's track.
        AudioService.PlaybackState state = playlist.playerState;
        boolean active = state == AudioService.PlaybackState.Playing
                || state == AudioService.PlaybackState.Preparing
                || state == AudioService.PlaybackState.Paused;
        // INVISIBLE keeps the marker's space, so titles stay aligned whether or not it shows.
        // playerState is read only at bind time, so a state change shows once rows are rebound.
        // Example: current index 2 while Paused marks row 2, and Stopped marks no row.
        holder.playing.setVisibility(active && playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }
}
