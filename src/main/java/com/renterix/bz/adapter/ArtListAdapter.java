/*
 * Fills a RecyclerView with the beans of one 赚钱 category and picks the row kind for each position
 * from its headers value. Header rows are rebuilt on every bind by bindHeader, which creates one
 * styled TextView per activity. Article rows show the title and load art_pic through the xUtils
 * image loader. The adapter keeps the list reference it was given, so the caller's later changes
 * show up after the usual notify calls. Click listeners are attached once per holder in
 * onCreateViewHolder, and each one reads the position at the moment of the click.
 */
package com.renterix.bz.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renterix.bz.R;
import com.renterix.bz.activity.lunboad.LunBoAdActivity;
import com.renterix.bz.listener.OnItemClickListener;
import com.renterix.bz.net.response.ArtListResponse;
import com.renterix.bz.utils.AppUtils;

import org.xutils.x;

import java.util.List;

/**
 * Article list of one 赚钱 category. A bean whose headers is "1" is the header row: one link per
 * activity, each opening LunBoAdActivity. Every other bean is an article row (title and, when
 * art_pic is given, the picture); a tap on it reports its position in the list.
 */
public class ArtListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These view-type ids are returned by getItemViewType and tested again in onCreateViewHolder.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ART = 1;

    private Context mContext;
    private List<ArtListResponse.DatasBean> artList;
    private OnItemClickListener onItemClickListener;

    public ArtListAdapter(Context context, List<ArtListResponse.DatasBean> artList) {
        this.mContext = context;
        this.artList = artList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the exact string "1" makes a header; null or any other value gives an article row.
        return "1".equals(artList.get(position).getHeaders()) ? TYPE_HEADER : TYPE_ART;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (viewType == TYPE_HEADER) {
            return new HeaderHolder(inflater.inflate(R.layout.item_art_list_header, parent, false));
        }
        // Only article rows get a row-level click listener; in header rows each link handles its
        // own tap.
        final ArtHolder holder = new ArtHolder(inflater.inflate(R.layout.item_art_list, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time, so it
                // stays correct after inserts or removals. NO_POSITION, seen during a pending
                // layout change, drops the click.
                int position = holder.getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(v, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ArtListResponse.DatasBean bean = artList.get(position);
        // The holder's class follows getItemViewType, so this instanceof test agrees with the
        // bean's headers flag.
        if (holder instanceof HeaderHolder) {
            // The header uses the bean's own activitys list, not the top-level list of the
            // response.
            bindHeader((HeaderHolder) holder, bean.getActivitys());
        } else {
            ArtHolder artHolder = (ArtHolder) holder;
            artHolder.titleText.setText(bean.getArt_title());
            // A null or empty art_pic hides the image. The other branch sets VISIBLE explicitly
            // because a recycled holder may still be GONE from an earlier row.
            if (TextUtils.isEmpty(bean.getArt_pic())) {
                artHolder.picImage.setVisibility(View.GONE);
            } else {
                artHolder.picImage.setVisibility(View.VISIBLE);
                x.image().bind(artHolder.picImage, bean.getArt_pic());
            }
        }
    }

    /**
     * One TextView per activity; a tap opens the activity page with its title and url.
     */
    private void bindHeader(HeaderHolder holder, List<ArtListResponse.ActivitysBean> activitys) {
        // The layout is cleared first because a recycled header holder still holds the links from
        // its previous bind; without this they would pile up.
        holder.headerLayout.removeAllViews();
        // A null activitys list leaves the header row present but empty.
        if (activitys == null) {
            return;
        }
        // The 10dp padding on all sides is converted to pixels once per bind; each link also gets
        // an 8dp top margin.
        int padding = AppUtils.dip2px(mContext, 10);
        for (final ArtListResponse.ActivitysBean activity : activitys) {
            TextView linkText = new TextView(mContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = AppUtils.dip2px(mContext, 8);
            linkText.setLayoutParams(params);
            linkText.setPadding(padding, padding, padding, padding);
            linkText.setBackgroundResource(R.drawable.bg_art_header_item);
            linkText.setTextColor(mContext.getResources().getColor(R.color.base_text));
            linkText.setTextSize(15);
            linkText.setSingleLine(true);
            linkText.setEllipsize(TextUtils.TruncateAt.END);
            linkText.setText(activity.getTitle());
            linkText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, LunBoAdActivity.class);
                    intent.putExtra("title", activity.getTitle());
                    intent.putExtra("loadUrl", activity.getUrl());
                    // Starting an activity from a context that is not an Activity needs
                    // FLAG_ACTIVITY_NEW_TASK, or Android throws.
                    if (!(mContext instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    mContext.startActivity(intent);
                }
            });
            holder.headerLayout.addView(linkText);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of throwing.
        return artList == null ? 0 : artList.size();
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {

        LinearLayout headerLayout;

        HeaderHolder(View itemView) {
            super(itemView);
            headerLayout = (LinearLayout) itemView.findViewById(R.id.ll_item_art_header);
        }
    }

    static class ArtHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        ImageView picImage;

        ArtHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.tv_item_art_title);
            picImage = (ImageView) itemView.findViewById(R.id.image_item_art_pic);
        }
    }
}
