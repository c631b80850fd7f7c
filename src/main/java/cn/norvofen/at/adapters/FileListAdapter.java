package cn.norvofen.at.adapters;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvofen.at.R;
import cn.norvofen.at.util.DisplayFormatter;

import java.util.List;
import java.util.Map;

/**
 * Each item is a map with these keys: "item_type", which must be a drawable resource Integer;
 * "item_name"; "file_type" and "item_size", optional Strings; "parent_path", optional; and
 * "file_date", a Long that must be present.
 */
public final class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<Map<String, Object>> items;
    /**
     * Called on every row click without a null check, so a listener is required.
     */
    OnItemClickListener listener;

    private Context context;

    public FileListAdapter(List<Map<String, Object>> items,
                           OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_file, parent, false);
        // Kept from the parent so onBindViewHolder can resolve drawables; RecyclerView always
        // creates a holder before binding it.
        context = parent.getContext();
        return new FileViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        FileViewHolder fileViewHolder = (FileViewHolder) holder;
        // Unboxing the Object throws if "item_type" is missing or not an Integer.
        fileViewHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, (int) items.get(position).get("item_type")));
        fileViewHolder.name.setText((String) items.get(position).get("item_name"));
        fileViewHolder.description.setText(items.get(position).get("file_type") == null ? "" : (String)items.get(position).get("file_type"));
        // The already formatted "item_size" string goes into the duration view.
        fileViewHolder.duration.setText(items.get(position).get("item_size") == null ? "" : (String) items.get(position).get("item_size"));
        // Reports the item at the position captured at bind time, not the holder's current
        // position.
        fileViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                listener.onItemClick(items.get(position));
            }
        });
        // Both branches set visibility because recycled holders keep the state of the row they
        // last showed.
        if (items.get(position).get("parent_path") != null){
            fileViewHolder.path.setText((String) items.get(position).get("parent_path"));
            fileViewHolder.path.setVisibility(View.VISIBLE);
        } else {
            fileViewHolder.path.setVisibility(View.GONE);
        }
        // A missing "file_date" throws on unboxing; 0 hides the time row.
        if ((Long) items.get(position).get("file_date") != 0){
            fileViewHolder.updatedTime.setText(DisplayFormatter.formatDate((Long) items.get(position).get("file_date")));
            fileViewHolder.updatedTime.setVisibility(View.VISIBLE);
        } else {
            fileViewHolder.updatedTime.setVisibility(View.GONE);
        }
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener {
        void onItemClick(Map<String, Object> item);
    }

    final static class FileViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView name;
        private TextView description;
        private TextView duration;
        private TextView updatedTime;
        private TextView path;

        public FileViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_file_type);
            name = itemView.findViewById(R.id.tv_file_name);
            updatedTime = itemView.findViewById(R.id.tv_file_updated_time);
            description = itemView.findViewById(R.id.tv_file_description);
            duration = itemView.findViewById(R.id.tv_file_duration);
            path = itemView.findViewById(R.id.tv_file_path);
        }
    }
}
