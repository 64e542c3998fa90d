/*
 * Hosts a DramaListFragment for the id StringKeys.keys[16]. The list fragment is put into
 * relative_content_onair the first time this fragment becomes visible, not when it is created. The
 * loaded flag keeps this to one successful transaction per instance.
 */
package com.lornelin.kdrama;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lornelin.kdrama.utilities.StringKeys;

public final class OnAirFragment extends Fragment {

    /**
     * Held per instance only, so a recreated fragment adds the list again on its first visibility.
     */
    private boolean loaded;

    private static void logMessage(String message) {
        // Debug output is disabled.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onair, container, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser && !loaded){
            // Set before the transaction, and cleared again if anything in the try fails, so the
            // list is added on a later visibility change.
            loaded = true;
            try {
                Bundle args = new Bundle();
                args.putString(StringKeys.keys[9], StringKeys.keys[16]);
                DramaListFragment fragment = new DramaListFragment();
                fragment.setArguments(args);

                // getFragmentManager returns null before the fragment is attached; the exception
                // that follows resets loaded in the catch.
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // replace removes any fragment already in that container before the new list is
                // added.
                ft.replace(R.id.relative_content_onair, fragment);
                ft.commit();
            }catch (Exception e){
                logMessage(e.getMessage());
                loaded = false;
            }
        }
    }
}
