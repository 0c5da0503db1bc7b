/*
 * Shows the sessions passed under the "User" argument, filters them as the user types, and opens
 * ChatFragment for the tapped session. Filtering is delegated to SearchFriendAdapter.setSearchText
 * on every edit. The adapter is created lazily and bound to the list view on first access, which
 * happens in onViewCreated before the search box and click handlers are set up.
 */
package com.minetia.minni.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.minetia.minni.adapter.SearchFriendAdapter;
import com.minetia.minni.beans.ChatSessionBean;
import com.minetia.minni.core.R;

import java.util.ArrayList;

public class SearchFriendFragment extends BaseFragment {
    private SearchFriendAdapter mSearchFriendAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search_friend;
    }

    @Override
    protected void onViewCreated(View rootView) {
        // The first getAdapter call happens here; it creates the adapter and attaches it to the
        // list before the data is set.
        getAdapter().setDataList((ArrayList) getArguments().getSerializable("User"));
        initSearchEditText();
        setViewsOnClickListener(new int[]{R.id.tvCancel, R.id.ivClear});
        ((ListView) fv(R.id.listView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                // Positions map straight to adapter items, with no offset.
                ChatSessionBean item = (ChatSessionBean) SearchFriendFragment.this.getAdapter().getItem(i);
                Bundle bundle = new Bundle();
                bundle.putSerializable("User", item);
                SearchFriendFragment.this.gotoPager(ChatFragment.class, bundle);
            }
        });
    }

    private void initSearchEditText() {
        EditText etSearch = (EditText) getView().findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The whole current text is handed to the adapter on every change.
                SearchFriendFragment.this.getAdapter().setSearchText(s.toString());
            }
        });
        etSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Key-down events for key codes 19 to 22 are consumed by returning true;
                // everything else falls through to default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                            return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Lazy creation needs the view to exist, because the new adapter is set on the list found by
     * fv; later calls return the same instance.
     */
    private SearchFriendAdapter getAdapter() {
        if (this.mSearchFriendAdapter == null) {
            this.mSearchFriendAdapter = new SearchFriendAdapter(getActivity());
            ((ListView) fv(R.id.listView)).setAdapter(this.mSearchFriendAdapter);
        }
        return this.mSearchFriendAdapter;
    }

    public void updateUIText() {
        ((EditText) getView().findViewById(R.id.etSearch)).setHint(getTextFromKey("cntcts_txt_searchfriend"));
        setTextByServerKey(R.id.tvCancel, "pblc_btn_cancel");
    }

    public void onClick(View view) {
        int id = view.getId();
        // Clearing the text fires the watcher, which passes the empty string to the adapter.
        if (id == R.id.tvCancel) {
            goBack();
        } else if (id == R.id.ivClear) {
            ((EditText) getView().findViewById(R.id.etSearch)).setText("");
        }
    }
}
