/*
 * Shows post types as a vertical list. On view creation the host shows its header view. If a
 * PostController was handed over with setPostController, the fragment requests the types and shows
 * the host's loading indicator until the request ends. It then fills the list with an adapter that
 * also receives that controller. Errors become a no-internet message, a new login or the error
 * text.
 */
package com.welravik.travelapp.views.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.adapters.CategoriesFragmentAdapter;
import com.welravik.travelapp.controllers.modelsControllers.PostController;
import com.welravik.travelapp.models.Post;

import java.net.SocketException;
import java.util.List;

import rx.Subscriber;

public class CategoriesFragment extends BaseFragment{

    private RecyclerView recyclerView;
    /**
     * Stays null unless setPostController is called; while it is null, onCreateView sets up an
     * empty list and sends no request.
     */
    private PostController postController ;


    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        getBaseActivity().showHeaderView(true);
        View mainView = inflater.inflate(R.layout.categories_fragment, container, false);
        recyclerView = (RecyclerView) mainView.findViewById(R.id.categoriesFragment_recycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);


        if(postController != null){
            showLoading(true);
            postController.requestTypes()
                    .subscribe(new Subscriber<List<Post.PostTypes>>() {
                        @Override
                        public void onCompleted() {
                            showLoading(false);
                        }

                        @Override
                        public void onError(Throwable e) {
                            showLoading(false);
                            // A SocketException is treated as no connection. The message check
                            // puts the constant first, so a null message compares as false instead
                            // of throwing and falls through to the generic branch.
                            if(e instanceof SocketException && getBaseActivity() != null) {
                                getBaseActivity().showMessage(R.string.noInternet);
                            }
                            else if("Token verification failed".equalsIgnoreCase(e.getLocalizedMessage()) && getBaseActivity() != null) {
                                getBaseActivity().loginAgain();
                            }
                            else if(getBaseActivity() != null) {
                                getBaseActivity().showMessage(e.getLocalizedMessage());
                            }
                        }

                        @Override
                        public void onNext(List<Post.PostTypes> postTypes) {
                            // A new adapter is created for each emitted list and replaces whatever
                            // the list showed before.
                            CategoriesFragmentAdapter categoriesAdapter = new CategoriesFragmentAdapter(getActivity(),postTypes,postController);
                            recyclerView.setAdapter(categoriesAdapter);
                        }
                    });
        }
        return mainView;
    }




    /**
     * Runs after BaseFragment.onResume, so the header line is already on when the title is set and
     * the left header is hidden.
     */
    @Override
    public void onResume(){
        super.onResume();
        getBaseActivity().setHeaderTitle(R.string.category);
        getBaseActivity().setLeftHeaderVisibility(false);
    }

    /**
     * Must be called before onCreateView runs; a later call does not start a request.
     */
    public void setPostController(PostController postController){
        this.postController = postController;
    }

}
