package com.qh.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/** Base of the app's fragments: each loads its data once its activity is created. */
public class BaseFragment extends Fragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData();
    }

    /** Loads the fragment's data; fragments with data to load override it. */
    public void loadData() {
    }
}
