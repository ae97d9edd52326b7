/*
 * Shows posts per country with a post-type filter. Creating the view loads the countries, builds
 * one tab per country in a horizontal strip and selects one; when that load completes, the post
 * types are loaded into a filter list. Selecting a tab records the country, and requestPosts loads
 * that country's posts and puts a new ChatFragmentAdapter on the main list. A swipe reloads the
 * selected tab with the cache bypassed. The confirm button applies the types chosen in the filter
 * list to the current adapter and slides the filter panel away.
 */
package com.welravik.travelapp.views.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welravik.travelapp.R;
import com.welravik.travelapp.controllers.adapters.CategoriesAdapter;
import com.welravik.travelapp.controllers.adapters.ChatFragmentAdapter;
import com.welravik.travelapp.controllers.interfaces.onHorizontalItemClickListener;
import com.welravik.travelapp.controllers.modelsControllers.BaseController;
import com.welravik.travelapp.controllers.modelsControllers.CountriesController;
import com.welravik.travelapp.controllers.modelsControllers.CountryController;
import com.welravik.travelapp.controllers.modelsControllers.PostController;
import com.welravik.travelapp.models.Post;
import com.welravik.travelapp.views.customviews.HorizontalItemView;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class ChatFragment extends BaseFragment implements onHorizontalItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private LinearLayout linearLayout;
    private HorizontalScrollView horizontalScrollView;
    private HorizontalItemView horizontalItemView_AllItem;
    private TextView  confirm ;
    /**
     * The tab currently marked selected; onRefresh does nothing while it is null.
     */
    private HorizontalItemView tabSelected;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView,recyclerViewTypes;
    /**
     * Replaced on each successful post load; the confirm button and tab clicks use whichever
     * instance is current.
     */
    ChatFragmentAdapter chatFragmentAdapter ;
    CategoriesAdapter categoryAdapter ;

    public List<Post.PostTypes> types = new ArrayList<>();

 /**
  * Static, so it is reachable without an instance; it points at the panel of the most recently
  * created view.
  */
 public static    LinearLayout filter_lay ;
    /**
     * Static, so the last chosen country outlives this fragment instance and is selected again
     * when a new instance builds its tabs.
     */
    public static  CountryController selectedCountry  ;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View mainView = inflater.inflate(R.layout.chat_fragment, container, false);
        filter_lay = (LinearLayout) mainView.findViewById(R.id.filter_lay);
        linearLayout = (LinearLayout) mainView.findViewById(R.id.chatFragment_lLayout_countries);
        confirm = (TextView) mainView.findViewById(R.id.confirm);
        recyclerView = (RecyclerView) mainView.findViewById(R.id.chatFragment_RecyclerView);

        recyclerViewTypes = (RecyclerView) mainView.findViewById(R.id.type_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewTypes.setLayoutManager(linearLayoutManager);

        horizontalItemView_AllItem = (HorizontalItemView) mainView.findViewById(R.id.chatFragment_HorizontalItem_itemAll);
        horizontalItemView_AllItem.setOnItemCLickListener(this);
        horizontalScrollView = (HorizontalScrollView) mainView.findViewById(R.id.chatFragment_HorizontalScrollView);
        swipeRefreshLayout = (SwipeRefreshLayout) mainView.findViewById(R.id.chatFragment_swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);


        // Filtering uses the selections held by categoryAdapter, which is assigned only after
        // getTypes has delivered the types.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatFragmentAdapter.filter(categoryAdapter.getSelected());
                Animation shakeAnim = AnimationUtils.loadAnimation
                        (getActivity(), R.anim.exit_to_bottom);

                filter_lay.startAnimation(shakeAnim);
                filter_lay.setVisibility(View.GONE);

            }
        });

        CountriesController countriesController = new CountriesController(getActivity());
        Observable<List<CountryController>> observable = countriesController.loadCountries();
        showLoading(true);
        // bindToLifecycle ties this subscription to the fragment's lifecycle. The loading
        // indicator shown above is not hidden on completion; getTypes, started from onCompleted,
        // hides it when the types request ends.
        observable.compose(bindToLifecycle()).subscribe(new Subscriber<List<CountryController>>() {
                    @Override
                    public void onCompleted() {
                        getTypes();

                    }

                    @Override
                    public void onError(Throwable e) {
                        showLoading(false);
                        if (e instanceof SocketException && getBaseActivity() != null) {
                            getBaseActivity().showMessage(R.string.noInternet);
                        } else if ("Token verification failed".equalsIgnoreCase(e.getLocalizedMessage()) && getBaseActivity() != null) {
                            getBaseActivity().loginAgain();
                        } else if (getBaseActivity() != null) {
                            getBaseActivity().showMessage(e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onNext(List<CountryController> countryControllers) {
                        // Clearing first means a repeated emission rebuilds the strip instead of
                        // appending to it.
                        linearLayout.removeAllViews();
                        for (int j = 0; j < countryControllers.size(); j++) {
                            CountryController c = countryControllers.get(j);
                            HorizontalItemView item = new HorizontalItemView(getActivity());
                            item.setModel(c);
                            item.setOnItemCLickListener(ChatFragment.this);

                            // The first country goes to the fixed "all" view already in the
                            // layout. The view created for it is dropped, so the selection code
                            // below acts on the fixed view.
                            if (j == 0) {
                                horizontalItemView_AllItem.setModel(c);
                                item = horizontalItemView_AllItem;
                            } else {
                                // Each later item is inserted just before the current last child,
                                // so the first one inserted stays at the end. With countries A, B,
                                // C, D, the fixed view gets A and the strip becomes C, D, B.
                                if(linearLayout.getChildCount()!=0) {
                                    linearLayout.addView(item, (linearLayout.getChildCount() - 1));
                                }else {
                                    linearLayout.addView(item);
                                }
                            }
                            // A remembered country is matched by id, and its tab is clicked and
                            // marked selected.
                            if(selectedCountry!=null){
                                if(c.getId() == selectedCountry.getId()){
                                    item.performClick();
                                    item.setSelected(true);
                                }
                            }
                            // One scroll is posted per country, each 100 ms later, so it runs
                            // after the new children are laid out and leaves the strip at its
                            // right end.
                            horizontalScrollView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    horizontalScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                                }
                            }, 100L);
                        }
                        // The remembered selection is used once and then cleared. Otherwise the
                        // child at index size - 2 is clicked as the default. With 5 countries,
                        // that is child 3. With the "all" entry alone there is no such child.
                        if(selectedCountry!=null){
                            selectedCountry=null;
                        }else{
                            // The strip holds size - 1 children, so index size - 2 is its last
                            // child, the second country in the list; in the A, B, C, D example
                            // that is B.
                            if(countryControllers.size() > 1) {
                                linearLayout.getChildAt(countryControllers.size() - 2).performClick();
                                linearLayout.getChildAt(countryControllers.size() - 2).setSelected(true);
                            }
                        }
                    }
                });

        return mainView;
    }

    @Override
    public void onResume(){
        super.onResume();
        getBaseActivity().showHeaderView(false);
        getBaseActivity().showBottomBar(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Handles taps on every tab, including the fixed "all" view. It unmarks the previous tab and
     * the fixed view, records the new tab and country, and reattaches the current adapter. It then
     * loads the chosen country's posts, and a new adapter replaces the current one when they
     * arrive.
     */
    @Override
    public void onItemClickListener(HorizontalItemView view, BaseController controller) {
        // On the first selection there is no previous tab, so the fixed view is not unmarked here.
        if (tabSelected != null) {
            tabSelected.setSelected(false);
            horizontalItemView_AllItem.setSelected(false);
        }
        tabSelected = view;
        // Written to the static field, so this choice is the one selected again after the fragment
        // is rebuilt.
        selectedCountry =  (CountryController) controller;

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(chatFragmentAdapter);

        requestPosts((CountryController) controller, false);
    }

    /**
     * The refresh spinner stays on until the request completes or fails. The flag is passed
     * straight to loadPosts: tab clicks pass false and onRefresh passes true.
     */
    private void requestPosts(CountryController controller, boolean reLoadIgnoringCache) {
        swipeRefreshLayout.setRefreshing(true);
        Observable<List<PostController>> postObservable = controller.loadPosts(reLoadIgnoringCache);
        postObservable.compose(bindToLifecycle())
                .subscribe(new Subscriber<List<PostController>>() {
                    @Override
                    public void onCompleted() {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    // Only a lost connection or a token failure shows feedback here; any other
                    // error just stops the spinner.
                    @Override
                    public void onError(Throwable e) {
                        if(getBaseActivity() != null) {
                            if (e instanceof SocketException) {
                                getBaseActivity().showMessage(R.string.noInternet);
                            } else if (e.getLocalizedMessage() !=  null && e.getLocalizedMessage().equalsIgnoreCase("Token verification failed")) {
                                getBaseActivity().loginAgain();
                            }
                        }
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    // The emitted list is not read. The new adapter is built from the country
                    // controller and the refresh layout, and a fresh layout manager is set along
                    // with it.
                    @Override
                    public void onNext(List<PostController> posts) {
               chatFragmentAdapter = new ChatFragmentAdapter(getActivity(), controller, swipeRefreshLayout);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                        recyclerView.setLayoutManager(linearLayoutManager);
                        recyclerView.setAdapter(chatFragmentAdapter);

                    }
                });
    }

    /**
     * Swipe-to-refresh reloads the selected tab's country with the cache bypassed.
     */
    @Override
    public void onRefresh() {
        if (tabSelected != null)
            requestPosts(tabSelected.getController(), true);
    }






    /**
     * Loads post types with a new PostController and feeds them to the filter list. It is called
     * from the countries subscription's onCompleted, so it runs after the tabs are built. The
     * callbacks check getBaseActivity for null before using the host.
     */
    public void getTypes (){
        PostController postController = new PostController(getActivity());
        showLoading(true);
        postController.requestTypes()
                .subscribe(new Subscriber<List<Post.PostTypes>>() {
                    @Override
                    public void onCompleted() {
                        if(getBaseActivity()!=null)
                        getBaseActivity().showLoading(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        showLoading(false);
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
                        // types keeps the latest list. The CategoriesAdapter receives the
                        // controller and the list view, and its getSelected result is what confirm
                        // filters by.
                        types = postTypes;

                        categoryAdapter = new CategoriesAdapter(getActivity(),postTypes,postController,recyclerViewTypes);
                        recyclerViewTypes.setAdapter(categoryAdapter);


                    }
                });
    }

}
