/*
 * Binds a list of ServiceRecyclerViewItem to two row layouts. getItemViewType turns each item's
 * Type into an int, onCreateViewHolder uses that int to pick a layout, and onBindViewHolder copies
 * the item's fields into the views. Each ViewHolder sets its click listeners once, when it is
 * built, and reads the row position only at click time, so a recycled holder reports the row it
 * shows now. The list is kept by reference, so the caller must notify the adapter after changing
 * it.
 */
package it.norbero.callforwarding_app.views;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.norbero.callforwarding_app.R;

import java.util.List;

/**
 * List of title rows and content rows. A tap on a row and a tap on its right image are reported
 * separately, with the row's position.
 */
public class ServiceRecyclerViewAdapter extends RecyclerView.Adapter<ServiceRecyclerViewAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onClick(int position);
        void onRightImageClick(int position);
    }

    private final List<ServiceRecyclerViewItem> mItems;
    private final LayoutInflater mInflater;
    private final OnItemClickListener mListener;

    public ServiceRecyclerViewAdapter(List<ServiceRecyclerViewItem> items, Context context, OnItemClickListener listener) {
        mItems = items;
        mInflater = LayoutInflater.from(context);
        mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal serves as the view type, and onCreateViewHolder compares against the
        // same ordinal, so both sides stay consistent if the enum is reordered.
        return mItems.get(position).getType().ordinal();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than TITLE, today only CONTENT, gets the content layout.
        int layout = viewType == ServiceRecyclerViewItem.Type.TITLE.ordinal() ? R.layout.service_recycler_view_title : R.layout.service_recycler_view_content;
        return new ViewHolder(mInflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ServiceRecyclerViewItem item = mItems.get(position);
        holder.title.setText(item.title);
        // Title rows have no subtitle or right text.
        if (holder.subtitle != null) {
            // A null subtitle hides the view and also clears its text, so a recycled content row
            // shows no stale subtitle.
            holder.subtitle.setVisibility(item.subtitle == null ? View.GONE : View.VISIBLE);
            holder.subtitle.setText(item.subtitle == null ? null : Html.fromHtml(item.subtitle));
            // Assumes right_text exists in every layout that has a subtitle view.
            holder.rightText.setText(item.rightText);
        }
        // Both layouts must contain right_image. A null bitmap clears the image left by the row's
        // previous use.
        holder.rightImage.setImageBitmap(item.rightImage);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final TextView rightText;
        final ImageView rightImage;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            rightText = view.findViewById(R.id.right_text);
            rightImage = view.findViewById(R.id.right_image);
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
            // updating, and that value is passed on unchanged.
            view.setOnClickListener(v -> mListener.onClick(getAdapterPosition()));
            // The image handles its own taps, so a tap on it reports onRightImageClick and not
            // onClick. This line throws if a layout lacks right_image.
            rightImage.setOnClickListener(v -> mListener.onRightImageClick(getAdapterPosition()));
        }
    }
}
