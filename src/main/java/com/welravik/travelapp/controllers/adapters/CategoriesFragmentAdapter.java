/*
 * Shows post types for choosing the type of one post. A pick is written into the shared
 * PostController and the screen is then closed, so the screen underneath reads the new type from
 * the same controller. A row is green when its type id equals the controller's current type; with
 * no current type, no row is green.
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
import com.welravik.travelapp.views.activities.BaseActivity;

import java.util.List;

/**
 * The post types of CategoriesFragment, one name per row, the current type of the post in
 * colorGreen. A tap gives the post that type and goes back to the screen that opened the list.
 */
public class CategoriesFragmentAdapter extends RecyclerView.Adapter<CategoriesFragmentAdapter.ViewHolder> {

    private final Context context;
    private final List<Post.PostTypes> types;
    private final PostController postController;

    public CategoriesFragmentAdapter(Context context, List<Post.PostTypes> types, PostController postController) {
        this.context = context;
        this.types = types;
        this.postController = postController;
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
        Post.PostTypes current = postController.getPostType();
        // The null check leaves every row in its default colour while no type is set, unlike
        // CategoriesAdapter, where an unset type counts as id -1.
        if (current != null && current.getTypeId() == type.getTypeId())
            holder.txt_name.setTextColor(context.getResources().getColor(R.color.colorGreen));
        else
            holder.txt_name.setTextColor(holder.defaultColor);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postController.setPostType(types.get(holder.getAdapterPosition()));
                // Back is pressed only when the context is a BaseActivity. With any other context
                // the list stays open after the type is set, with no rebind, so the green mark
                // stays on the old row.
                if (context instanceof BaseActivity)
                    ((BaseActivity) context).onBackPressed();
            }
        });
    }

    @Override
    public int getItemCount() {
        return types == null ? 0 : types.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txt_name;
        private final ColorStateList defaultColor;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            txt_name = (TextView) itemLayoutView;
            // Saved so that a recycled row which was green goes back to its layout colour.
            defaultColor = txt_name.getTextColors();
        }
    }
}
