package app.davee.assistant.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.davee.assistant.widget.NavigationBar;

/**
 * Stand-in for ASFragment of the app.davee.assistant UI helper library (not served anywhere),
 * written from its callers: a Fragment that can live in a NavigationFragment stack.
 * onViewAppeared() runs when it becomes the visible top of its stack (resumed and not hidden).
 */
public abstract class ASFragment extends Fragment {

    protected int getLayoutId() {
        return 0;
    }

    /** Builds the view in code; used when getLayoutId() is 0. */
    protected View onCreateViewInProgram(@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int layoutId = getLayoutId();
        return layoutId != 0 ? inflater.inflate(layoutId, container, false) : onCreateViewInProgram(container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewCreated();
    }

    protected void onViewCreated() {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) appear();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && isResumed()) appear();
    }

    private void appear() {
        NavigationBar bar = getSupportNavigationBar();
        if (bar != null) bar.setVisibility(shouldHideSupportNavigationBar() ? View.GONE : View.VISIBLE);
        onViewAppeared();
    }

    protected void onViewAppeared() {
    }

    /** Returns true when the back press was consumed. */
    public boolean onBackPressed() {
        return false;
    }

    public boolean shouldHideSupportNavigationBar() {
        return false;
    }

    public NavigationBar getSupportNavigationBar() {
        NavigationFragment nav = getNavigationFragment();
        return nav != null ? nav.mNavigationBar : null;
    }

    public void presentFragment(ASFragment fragment) {
        requireNavigationFragment().pushFragment(fragment);
    }

    public NavigationFragment getNavigationFragment() {
        Fragment parent = getParentFragment();
        return parent instanceof NavigationFragment ? (NavigationFragment) parent : null;
    }

    public NavigationFragment requireNavigationFragment() {
        NavigationFragment nav = getNavigationFragment();
        if (nav == null) throw new IllegalStateException(this + " is not in a NavigationFragment");
        return nav;
    }

    public boolean isAttachedToNavigationFragment() {
        return getNavigationFragment() != null;
    }

    public View findViewById(int id) {
        View view = getView();
        return view != null ? view.findViewById(id) : null;
    }

    /** Runs on the main thread while attached; dropped once detached. */
    public void runOnUiThread(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(action);
    }

    /** Pops this fragment off its stack, or finishes the activity when it is a root or not in a stack. */
    public void finish() {
        NavigationFragment nav = getNavigationFragment();
        if (nav != null && nav.getChildFragmentManager().getFragments().indexOf(this) > 0) {
            nav.popFragment(true);
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
