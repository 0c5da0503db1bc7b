/*
 * Provides the shared search-and-pick screen for map fragments: text typed into the search box
 * goes to the subclass's doSearchQuery, whose results fill a lazily built list adapter, and
 * tapping a result stores it as the selection and hands it to showSelectLocation. The save button
 * puts that selection at the front of the locations kept by DataManager and leaves the screen.
 * showOrHideLocations switches between the result list, a no-result message, and a fully hidden
 * state that also closes the keyboard. Subclasses supply the query and the way a chosen location
 * is displayed.
 */
package com.minetia.minni.fragment;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minetia.minni.activity.BaseActivity;
import com.minetia.minni.adapter.SearchLocationAdapter;
import com.minetia.minni.beans.SearchLocationBean;
import com.minetia.minni.core.R;
import com.minetia.minni.managers.DataManager;
import com.minetia.minni.utils.Constants;

import java.util.ArrayList;

public abstract class BaseMapFragment extends BaseFragment{

    /**
     * Last text seen by the text watcher; it lets afterTextChanged skip a repeat of the same
     * non-empty keyword, so the same query is not sent twice.
     */
    protected String mLastKeyWord;

    private SearchLocationAdapter mSearchLocationAdapter;
    private ArrayList<SearchLocationBean> mSearchLocations;

    /**
     * Null until a result row is tapped; the save button does nothing while it is null.
     */
    protected SearchLocationBean mSelectLocation;

    @Override
    public Constants.PHONE_FRAGMENT_UI_POSITION getFragmentPhoneUIPostion() {
        return Constants.PHONE_FRAGMENT_UI_POSITION.PHONE_FRAGMENT_UI_ALONE_POSITION_TWO;
    }

    @Override
    protected void onViewCreated(View view) {
        view.findViewById(R.id.topLayout).setBackgroundColor(getResources().getColor(R.color.half_white));

        setViewVisible(R.id.btnRight);
        setViewsOnClickListener(new int[]{R.id.btnRight,R.id.ivClear});
        setViewGone(R.id.ivClear);

        final EditText etSearch= (EditText) fv(R.id.etSearch);
        etSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is consumed (returns true); other actions return false
                // and fall through to the default handling.
                if (actionId== EditorInfo.IME_ACTION_SEARCH){
                    hideKeyBoard();
                    String keyWord=v.getText().toString();
                    if (!TextUtils.isEmpty(keyWord)){
                        ((BaseActivity)getActivity()).showLoadingDialog("",null,true);
                        doSearchQuery(keyWord);
                    }else {
                        getAdapter().setDataList(null);
                        showOrHideLocations(false,false);
                    }
                    return true;
                }
                return false;
            }
        });

        onEditKeyListener(etSearch);

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String keyWord=s.toString();
                // An empty previous keyword never counts as a repeat here, so clearing the box
                // always reaches the empty branch.
                if (!TextUtils.isEmpty(mLastKeyWord) && mLastKeyWord.equals(keyWord)){
                    return;
                }
                mLastKeyWord=keyWord;
                if (!TextUtils.isEmpty(keyWord)){
                    doSearchQuery(keyWord);
                    // The clear icon shows only while there is text; showOrHideLocations(false,
                    // ...) hides it again.
                    setViewVisible(R.id.ivClear);
                }else {
                    getAdapter().setDataList(null);
                    showOrHideLocations(false,false);
                }
            }
        });

    }

    @Override
    public void updateUIText() {
        setTextByServerKey(R.id.tvTitle,"addlctn_ttl_addlocation");
        setTextByServerKey(R.id.tvBack,"pblc_btn_back");
        setTextByServerKey(R.id.tvRight,"pblc_btn_save");
        setTextByServerKey(R.id.tvNoResult,"pblc_txt_noresult");

        EditText etSearch= (EditText) getView().findViewById(R.id.etSearch);
        etSearch.setHint(getTextFromKey("addlctn_txt_searchlocation"));
    }

    @Override
    public void onClick(View v) {
        int id=v.getId();
        if (id==R.id.btnRight){
            if (mSelectLocation!=null){
                ArrayList<SearchLocationBean> addLocations= DataManager.getInstance().getAddLocations();
                if (addLocations==null){
                    addLocations=new ArrayList<>();
                }
                // Index 0 puts the newest choice first in the saved list, and the whole list is
                // then written back.
                addLocations.add(0,mSelectLocation);
                DataManager.getInstance().saveAddLocations(addLocations);
                goBack();
            }
        }else if (id==R.id.ivClear){
            EditText etSearch= (EditText) getView().findViewById(R.id.etSearch);
            // Emptying the text also fires afterTextChanged, which clears the adapter's data.
            etSearch.setText("");
            showOrHideLocations(false,false);

        }
    }



    protected ArrayList<SearchLocationBean> getSearchLocations(){
        if(mSearchLocations==null){
            mSearchLocations=new ArrayList<>();
        }
        return mSearchLocations;
    }

    /**
     * Builds the adapter on first use and binds it to the list view, so the first call must come
     * after the view exists.
     */
    protected SearchLocationAdapter getAdapter(){
        if(mSearchLocationAdapter==null){
            mSearchLocationAdapter=new SearchLocationAdapter(getActivity());
            ListView listView= (ListView) fv(R.id.listView);
            listView.setAdapter(mSearchLocationAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mSelectLocation=getAdapter().getItem(position);
                    showSelectLocation(mSelectLocation);
                    // Clicking the clear icon empties the search box and hides the list once a
                    // result is picked, leaving the chosen location shown.
                    fv(R.id.ivClear).performClick();
                }
            });
        }
        return mSearchLocationAdapter;
    }

    protected abstract void doSearchQuery(String keyWord);

    protected abstract void showSelectLocation(SearchLocationBean location);

    /**
     * isHasData only matters when isShow is true; for example, (true, false) shows the background
     * with the no-result text instead of the list.
     */
    protected void showOrHideLocations(boolean isShow,boolean isHasData){
        if (isShow){
            fv(R.id.viewBg).setVisibility(View.VISIBLE);
            if (isHasData){
                fv(R.id.listView).setVisibility(View.VISIBLE);
                fv(R.id.tvNoResult).setVisibility(View.GONE);
            }else {
                fv(R.id.listView).setVisibility(View.GONE);
                fv(R.id.tvNoResult).setVisibility(View.VISIBLE);
            }
        }else {
            setViewGone(R.id.ivClear,R.id.viewBg,R.id.listView,R.id.tvNoResult);
            EditText etSearch= (EditText) fv(R.id.etSearch);
            ((BaseActivity)getActivity()).getInputMethodManager().hideSoftInputFromWindow(
                    etSearch.getWindowToken(),0);
        }
    }
}
