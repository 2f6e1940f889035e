package com.dalverex.nebesht.controls;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

/**
 * Base of every fragment. Records the last lifecycle step in the preferences
 * "lastFragmentCreate" ... "lastFragmentDetach", which the bug report reads, and offers the
 * liveness check that posted runnables and background tasks make before touching views.
 */
public class BaseFragment extends Fragment {

    /**
     * Until setScreenName is called, the records carry the runtime class's simple name.
     */
    private String screenName = getClass().getSimpleName();

    public BaseFragment() {
        super();
    }

    /**
     * Called before super.onCreate, so the name is there for the create record.
     */
    public void setScreenName(String name) {
        screenName = name;
    }

    /**
     * True while the fragment is added to a live activity and is not being removed; false once it
     * is detached, removed or was never attached.
     */
    public boolean isFragmentActive() {
        // isDetached and the null activity cover what isAdded alone can miss during teardown.
        return isAdded() && !isRemoving() && !isDetached() && getActivity() != null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // After super.onAttach, because record needs requireContext, which throws before attach.
        record("lastFragmentAttach");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        record("lastFragmentCreate");
    }

    @Override
    public void onStart() {
        super.onStart();
        record("lastFragmentStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        record("lastFragmentResume");
    }

    @Override
    public void onPause() {
        record("lastFragmentPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        record("lastFragmentStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        record("lastFragmentDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        record("lastFragmentDetach");
        // Before super.onDetach, while requireContext still returns the context.
        super.onDetach();
    }

    private void record(String key) {
        // requireContext throws IllegalStateException when the fragment is not attached.
        PreferenceManager.getDefaultSharedPreferences(requireContext().getApplicationContext()).edit()
                .putString(key, screenName)
                .apply();
    }
}
