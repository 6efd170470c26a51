package com.bradarex.tingnaoai.common_sdk.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentActivity;

import com.bradarex.tingnaoai.common_sdk.databinding.BaseBindviewBinding;
import com.bradarex.tingnaoai.common_sdk.iinterface.TnIBaseView;

/**
 * 基础绑定页面：内容布局（getLayoutId）绑定后放进 base_bindview 的 fl_content，
 * 依次回调 initView、initData。
 */
public abstract class BaseBindActivity<T extends ViewDataBinding> extends FragmentActivity implements TnIBaseView {

    protected BaseBindviewBinding mBaseBinding;
    protected T mBinding;
    protected View mContentView;

    protected abstract int getLayoutId();

    @Override
    public int setLayout() {
        return getLayoutId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBaseBinding = BaseBindviewBinding.inflate(getLayoutInflater());
        setContentView(mBaseBinding.getRoot());
        mBinding = DataBindingUtil.inflate(getLayoutInflater(), setLayout(), mBaseBinding.flContent, true);
        mContentView = mBinding.getRoot();
        initView(savedInstanceState, mContentView);
        initData(savedInstanceState);
    }

    @Override
    public void initView(Bundle savedInstanceState, View inflateView) {
    }

    @Override
    public void initData(Bundle savedInstanceState) {
    }

    /** 沉浸式全屏：内容延伸到状态栏下，状态栏透明、深色图标。 */
    protected void initFullScreenImmersionBar() {
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
    }

    /** 无标题栏页面：内容留在状态栏下方，状态栏白底深色图标。 */
    protected void initNoTitleImmersionBar() {
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, true);
        window.setStatusBarColor(Color.WHITE);
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
    }
}
