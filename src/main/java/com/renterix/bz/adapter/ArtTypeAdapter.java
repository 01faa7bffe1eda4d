/*
 * Shows article category names in a RecyclerView, one TextView per DatasBean. Each holder gets its
 * click listener once, set on the name view rather than on the whole cell. The listener reports
 * the adapter position read at the time of the tap. The adapter keeps the list reference it was
 * given, so the caller's changes show up after a notify call.
 */
package com.renterix.bz.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renterix.bz.R;
import com.renterix.bz.listener.OnItemClickListener;
import com.renterix.bz.net.response.ArtTypeResponse;

import java.util.List;

/**
 * Grid of the article categories in the 赚钱 "more" popup. A tap reports the cell's position,
 * which is also the category's page position.
 */
public class ArtTypeAdapter extends RecyclerView.Adapter<ArtTypeAdapter.TypeHolder> {

    private Context mContext;
    private List<ArtTypeResponse.DatasBean> artTypeList;
    private OnItemClickListener onItemClickListener;

    public ArtTypeAdapter(Context context, List<ArtTypeResponse.DatasBean> artTypeList) {
        this.mContext = context;
        this.artTypeList = artTypeList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public TypeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_art_type, parent, false);
        final TypeHolder holder = new TypeHolder(view);
        // Only taps on the name text are reported; the rest of the cell ignores them.
        holder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time so it matches the current data; NO_POSITION
                // during a pending update is ignored.
                int position = holder.getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(v, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TypeHolder holder, int position) {
        holder.nameText.setText(artTypeList.get(position).getArt_typename());
    }

    @Override
    public int getItemCount() {
        // A null list gives zero cells instead of throwing.
        return artTypeList == null ? 0 : artTypeList.size();
    }

    static class TypeHolder extends RecyclerView.ViewHolder {

        TextView nameText;

        TypeHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_item_art_type_name);
        }
    }
}
