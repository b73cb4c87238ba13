/*
 * Gives fragments built on ASFragment shared plumbing. It caches the host activity and fragment
 * manager on attach, forwards onActivityCreated to an overridable onFragmentCreated hook, and
 * offers helpers for one reusable progress dialog, the BHDataManager singleton, color lookup and
 * leaving the screen. The dialog is created on its first show and then reused, so show and dismiss
 * calls always act on that same instance.
 */
package com.zaltator.app.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import app.davee.assistant.fragment.ASFragment;

import com.zaltator.protocol.core.BHDataManager;

public abstract class BaseFragment extends ASFragment {

    /**
     * Filled in onAttach, so it is null until the fragment is attached.
     */
    protected Activity mActivity; //获取上下文

    protected FragmentManager fragmentManager; //获取FragmentManager

    protected ProgressDialog progressDialog = null; //加载框

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Caching the activity lets delayed work in subclasses, such as the notification cleanup
        // in FirmwareUpgradeFragment, still reach a Context through this field.
        mActivity = getActivity();
        fragmentManager = getFragmentManager();
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The hook runs after super returns, so subclasses that override onFragmentCreated see a
        // fully created host activity.
        onFragmentCreated();
    }

    protected void onFragmentCreated(){

    }

    public void showProgressWithMessage(int message) {
        showProgressWithMessage(message, true);
    }

    /**
     * Cancellability is applied on every call, but the message is only set when the dialog is not
     * already showing. A second call while it is visible keeps the first message and only changes
     * whether it can be cancelled.
     */
    public void showProgressWithMessage(int message, boolean cancellable) {
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
        }
        progressDialog.setCancelable(cancellable);

        if(!progressDialog.isShowing()) {
            progressDialog.setMessage(getString(message));
            progressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    //获取数据
    public BHDataManager getDataManager(){
        return BHDataManager.getInstance();
    }

    //获取颜色
    protected int getColor(int resId){
        return ContextCompat.getColor(getContext(),resId);
    }

    /**
     * 在导航栈中则弹出当前页面，否则按返回键处理
     */
    protected void popOut(){
        // Inside a navigation stack the page is popped with animation; otherwise the fragment's
        // own onBackPressed decides what happens.
        if(isAttachedToNavigationFragment()) {
            requireNavigationFragment().popFragment(true);
        }else {
            onBackPressed();
        }
    }

}
