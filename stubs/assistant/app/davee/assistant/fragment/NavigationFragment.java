package app.davee.assistant.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import app.davee.assistant.widget.NavigationBar;

/**
 * Stand-in for NavigationFragment of the app.davee.assistant UI helper library (not served
 * anywhere), written from its callers: a stack of child ASFragments in its own container. Pushing
 * hides the top and adds the new one on the child back stack; popping shows the one below again.
 * No transition animation and no swipe-back gesture are played.
 */
public class NavigationFragment extends ASFragment {
    private static final int CONTAINER_ID = android.R.id.tabcontent;

    private ASFragment mRootFragment;
    NavigationBar mNavigationBar;

    public static NavigationFragment wrapWithRootFragment(ASFragment rootFragment) {
        NavigationFragment fragment = new NavigationFragment();
        fragment.mRootFragment = rootFragment;
        return fragment;
    }

    public void setSupportNavigationBar(NavigationBar navigationBar) {
        mNavigationBar = navigationBar;
    }

    public void setRootSwipeEnable(boolean enable) {
        // no swipe-back gesture in this stand-in
    }

    public String getBackStackName() {
        return getClass().getName();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && mRootFragment != null) {
            getChildFragmentManager().beginTransaction().add(CONTAINER_ID, mRootFragment).commit();
        }
    }

    @Override
    protected View onCreateViewInProgram(@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(requireContext());
        layout.setId(CONTAINER_ID);
        return layout;
    }

    void pushFragment(ASFragment fragment) {
        FragmentManager fm = getChildFragmentManager();
        Fragment top = getTopFragment();
        fm.beginTransaction().hide(top).add(CONTAINER_ID, fragment).addToBackStack(null).commit();
    }

    public void popFragment(boolean animated) {
        FragmentManager fm = getChildFragmentManager();
        if (fm.getBackStackEntryCount() > 0) fm.popBackStack();
    }

    public void popToRoot(boolean animated) {
        FragmentManager fm = getChildFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // At once, so that the root has appeared before the caller goes on.
            fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /** The top fragment handles the back press first; otherwise a non-root top is popped. */
    @Override
    public boolean onBackPressed() {
        Fragment top = getTopFragment();
        if (top instanceof ASFragment && ((ASFragment) top).onBackPressed()) return true;
        if (getChildFragmentManager().getBackStackEntryCount() == 0) return false;
        popFragment(true);
        return true;
    }

    private Fragment getTopFragment() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }
}
