/*
 * Contract with three hooks: an int layout value, view setup from the inflated View, and data
 * setup.
 */
package com.bradarex.tingnaoai.common_sdk.iinterface;

import android.os.Bundle;
import android.view.View;

public interface TnIBaseView {

    public int setLayout();

    public void initView(Bundle savedInstanceState, View inflateView);

    public void initData(Bundle savedInstanceState);
}
