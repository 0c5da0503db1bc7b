/*
 * Shows GIF media as items of a fixed 85dp height whose widths follow each image's aspect ratio.
 * setDataList first strips media with a zero-sized fixed-width or original image, then refreshes.
 * Each ViewHolder resizes its image, cover and item view, loads the fixed-width GIF, and reports
 * taps through an optional OnItemClickListener. The last item shows an extra padding view and is
 * widened by one more margin.
 */
package com.minetia.minni.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.minetia.minni.BaseApplication;
import com.minetia.minni.core.R;
import com.minetia.minni.utils.Utils;
import com.giphy.sdk.core.models.Image;
import com.giphy.sdk.core.models.Media;

import java.util.List;

public class GifAdapter extends RecyclerView.Adapter<GifAdapter.ViewHolder> {
    private List<Media> mDataList;
    private Context mContext;
    private OnItemClickListener mOnItemClickListener;


    public GifAdapter(Context context) {
        mContext = context;
    }

    /**
     * Filtering changes the passed list itself; the index only advances when an item is kept
     * because remove shifts later items down. Zero sizes must go here since setData divides by the
     * image height, e.g. fixed-width heights [100, 0, 50] leave two items.
     */
    public void setDataList(List<Media> mediaList) {
        mDataList = mediaList;
        if (mDataList != null) {
            // drop items whose fixed-width or original image has no size
            for (int i=0; i< mDataList.size(); ) {
                Image image = mDataList.get(i).getImages().getFixedWidth();
                if (image.getWidth() == 0 || image.getHeight() == 0) {
                    mDataList.remove(i);
                } else {
                    image = mDataList.get(i).getImages().getOriginal();
                    if (image.getWidth() == 0 || image.getHeight() == 0) {
                        mDataList.remove(i);
                    } else {
                        i++;
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * May be null, in which case taps are ignored.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root's layout params can be null; setData checks for
        // that before resizing the item.
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_gif, null);
        return new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The last position is flagged so its holder shows the trailing padding view and adds a
        // second margin to its width.
        holder.setData(mDataList.get(position), position == getItemCount() - 1);
    }


    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }


    public interface OnItemClickListener {
        void onItemClick(Media media);
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        ImageView ivGif;
        View coverView;
        View paddingView2;

        /**
         * Pixel values of 10dp and 85dp, computed once per holder from the display density.
         */
        int leftMargin;
        int viewHeight;

        public ViewHolder(final View itemView) {
            super(itemView);

            this.itemView =  itemView;

            ivGif = (ImageView) itemView.findViewById(R.id.iv);
            coverView = itemView.findViewById(R.id.coverView);
            paddingView2 = itemView.findViewById(R.id.view2);

            leftMargin = Utils.dip2px(mContext, 10);
            viewHeight = Utils.dip2px(mContext, 85);
        }

        public void setData(Media media, boolean isLast) {
            // GONE is set for other positions because a recycled holder may have been the last
            // item before.
            paddingView2.setVisibility(isLast ? View.VISIBLE : View.GONE);

            Image image = media.getImages().getFixedWidth();
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            // Width that keeps the image's aspect ratio at the fixed height, in integer math; e.g.
            // viewHeight 255px and a 200x100 image give 255 * 200 / 100 = 510px.
            int weight = viewHeight * imageWidth / imageHeight;

            ViewGroup.LayoutParams layoutParams = ivGif.getLayoutParams();
            layoutParams.width = weight;
            ivGif.setLayoutParams(layoutParams);

            layoutParams = coverView.getLayoutParams();
            layoutParams.width = weight;
            coverView.setLayoutParams(layoutParams);

            if (itemView.getLayoutParams() != null) {
                layoutParams = itemView.getLayoutParams();
                // The item is one margin wider than the image, two for the last one; at 3x density
                // a middle item of 510px gets 510 + 30 = 540px.
                layoutParams.width = weight + (isLast ? 2 : 1) * leftMargin;

                itemView.setLayoutParams(layoutParams);
            }

            Utils.loadImage(BaseApplication.getAppContext(), 0, image.getGifUrl(), null, null, ivGif);

            // The media is kept on the view so the listener reports the item currently bound, even
            // after the holder is recycled.
            itemView.setTag(media);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Media item = (Media) v.getTag();
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(item);
                    }
                }
            });
        }
    }
}
