/*
 * A framework (android.app) Fragment that inflates the drawer menu layout into a FrameLayout kept
 * in a field. Once the activity is created, it declares that it has options menu items.
 */
package com.ih.app.btsdlsvc.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ih.app.btsdlsvc.R;

public class NavigationDrawerFragment extends Fragment {

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast requires the root of layout_drawer_menu to be a FrameLayout.
        navigationDrawer = (FrameLayout) inflater.inflate(R.layout.layout_drawer_menu, container, false);


        return navigationDrawer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Makes the host activity include this fragment in its options menu callbacks.
        setHasOptionsMenu(true);
    }

    private FrameLayout navigationDrawer;

}
