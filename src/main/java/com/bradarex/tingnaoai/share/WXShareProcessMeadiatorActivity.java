/*
 * Shows a loading screen while the ProcessMediator parent carries out a WeChat share in
 * multi-process mode, and closes once the user comes back. The flag finishOnNextResume is set when
 * the screen is paused, as when another app comes to the front, or when onResult receives a
 * result. The next onResume then finishes the activity. The NBS calls bracket lifecycle and input
 * events for instrumentation timing.
 */
package com.bradarex.tingnaoai.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGestureInstrument;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.bradarex.tingnaoai.R;

import io.dcloud.ProcessMediator;

/**
 * 微信分享，多进程代理类
 */
@NBSInstrumented
public class WXShareProcessMeadiatorActivity extends ProcessMediator {

    private static final String TAG = "WXShare55 ";

    /**
     * It stays false through the first resume, so the loading screen remains while the share
     * starts.
     */
    private boolean finishOnNextResume = false;//暂停过才需要finish

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Begin and end calls surround super.onCreate and the layout setup, so the measured time
        // covers them.
        NBSAppInstrumentation.activityCreateBeginIns(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dcloud_wxshare_mutli_layout);
        TextView loadTv=(TextView) findViewById(R.id.dcloud_wxpay_tv_loading);
        loadTv.setText(R.string.dcloud_feature_wxshare_loading);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this);
        super.onResume();
        // Reached after a pause or a result, which means the user has returned, so the screen
        // closes.
        if (finishOnNextResume) {
            finish();
        }
        NBSAppInstrumentation.activityResumeEndIns();
    }
    
    
    @Override
	protected void onStart() {
        NBSAppInstrumentation.activityStartBeginIns(this);
		super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Leaving for WeChat pauses this screen, so coming back to it closes it.
    	finishOnNextResume = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the flag as the activity is destroyed.
        finishOnNextResume = false;
    }
    
    @Override
	public void onResult(Intent intent) {
    	super.onResult(intent);
		// The parent handles the result first; the next resume then closes this screen.
		finishOnNextResume = true;
	}

    /*=================打点代码===============*/

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches go to the instrumentation before normal dispatch, whose result is returned
        // unchanged.
        NBSGestureInstrument.dispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this);
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }


    @Override
    public void onStop() {
        NBSAppInstrumentation.activityStop(this);
        super.onStop();
    }
    /*=================打点代码===============*/

}
