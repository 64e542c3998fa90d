package com.lornelin.kdrama;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lornelin.kdrama.utilities.StringKeys;

/**
 * Creates its DramaListFragment only the first time the tab becomes visible to the user.
 */
public final class CompletedFragment extends Fragment {
    private boolean loaded;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_completed, container, false);
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && !loaded) {
            // Set before the transaction, and cleared again if it fails, so that the next time
            // the tab shows tries again.
            loaded = true;

            try {
                Bundle bundle = new Bundle();
                bundle.putString(StringKeys.keys[9], StringKeys.keys[17]);

                DramaListFragment fragment = new DramaListFragment();
                fragment.setArguments(bundle);

                // If this runs before the fragment is attached, the transaction throws and the
                // catch leaves the list to the next time the tab shows.
                getFragmentManager().beginTransaction().replace(R.id.relative_content_completed, fragment).commit();
            } catch (Exception e) {
                loaded = false;
            }
        }
    }
}
