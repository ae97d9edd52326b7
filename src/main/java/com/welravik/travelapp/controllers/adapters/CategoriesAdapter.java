/*
 * Lists post types for a filter and keeps the choice in the shared PostController rather than in
 * the adapter, so anything reading the controller's post type sees a tap at once. Binding compares
 * each row's type id with getSelected to pick green or the row's default colour. A tap writes the
 * choice to the controller and rebinds every row, so the old choice loses its green.
 */
package com.welravik.travelapp.controllers.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.modelsControllers.PostController;
import com.welravik.travelapp.models.Post;

import java.util.List;

/**
 * The post types of ChatFragment's filter panel, one name per row. A tap makes that type the
 * chosen one (kept as the PostController's post type) and shows it in colorGreen.
 */
public class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.ViewHolder> {

    private final Context context;
    private final List<Post.PostTypes> types;
    private final PostController postController;

    public CategoriesAdapter(Context context, List<Post.PostTypes> types, PostController postController, RecyclerView recyclerView) {
        this.context = context;
        this.types = types;
        this.postController = postController;
    }

    /**
     * The chosen type id; -1 ("All") until a row is tapped.
     */
    public int getSelected() {
        // With no type set this returns -1, so a row whose type id is -1 is the one shown green
        // before any tap.
        return postController.getPostType() == null ? -1 : postController.getPostType().getTypeId();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(context).inflate(R.layout.spinner_item, parent, false);
        return new ViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Post.PostTypes type = types.get(position);
        holder.txt_name.setText(type.getTypeName());
        if (type.getTypeId() == getSelected())
            holder.txt_name.setTextColor(context.getResources().getColor(R.color.colorGreen));
        else
            holder.txt_name.setTextColor(holder.defaultColor);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the holder's position at click time, so a recycled row picks what it shows.
                postController.setPostType(types.get(holder.getAdapterPosition()));
                // Rebinds every row, because both the old and the new chosen rows change colour
                // and the adapter does not track which row held the old choice.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty instead of failing.
        return types == null ? 0 : types.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txt_name;
        private final ColorStateList defaultColor;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            txt_name = (TextView) itemLayoutView;
            // Taken from the inflated layout, so an unchosen row goes back to its layout colour
            // after being recycled from a green one.
            defaultColor = txt_name.getTextColors();
        }
    }
}
