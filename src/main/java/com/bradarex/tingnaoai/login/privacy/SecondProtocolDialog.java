/*
 * Modal consent dialog whose text says the user agreement and privacy policy must be accepted
 * before using the app, or the app will exit; any exit is left to the listener. onCreate inflates
 * its layout and blocks back-key and outside-touch dismissal. It binds the views and then attaches
 * handlers, so both buttons exist when wired. Each button notifies the optional
 * OnClickBottomListener, then dismisses. The two document names link to PrivacyWebActivity.
 */
package com.bradarex.tingnaoai.login.privacy;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.bradarex.tingnaoai.R;

import org.liushui.textstyleplus.ClickListener;
import org.liushui.textstyleplus.StyleBuilder;

public class SecondProtocolDialog extends Dialog {
    private TextView positiveBn;
    private TextView negtiveBn;
    private TextView mProtocol;
    /**
     * May be null; it is read when a button is clicked, so setting it after show() still takes
     * effect.
     */
    public OnClickBottomListener onClickBottomListener;
    private boolean isSingle = false;
    private Context mContext;

    public SecondProtocolDialog(Context context) {
        super(context, R.style.CustomDialog);
        // Kept for the link handlers; PrivacyWebActivity.start adds FLAG_ACTIVITY_NEW_TASK, so
        // this need not be an Activity.
        mContext=context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_popup_protocol);
        // With both off, the user can leave only through one of the two buttons.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initView();
        initEvent();
    }

    private void initEvent(){
        positiveBn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v);
                // The callback runs before dismiss(), so a listener that finishes the app or opens
                // another dialog does so while this one is showing.
                if (onClickBottomListener != null) {
                    onClickBottomListener.onPositiveClick();
                }
                dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        negtiveBn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v);
                if (onClickBottomListener != null) {
                    onClickBottomListener.onNegativeClick();
                }
                dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    @Override
    public void show(){
        // Failures from Dialog.show, such as an invalid window token, are swallowed silently, so
        // the dialog may simply not appear.
        try {
            super.show();
        } catch (Exception e) {

        }
    }



    private void initView(){
        negtiveBn = (TextView) this.findViewById(R.id.negtive);
        positiveBn = (TextView) this.findViewById(R.id.positive);
        mProtocol = (TextView) this.findViewById(R.id.mProtocol);

        // Gray body text with blue document names, matching ProtocolDialog.
        int blackColor = Color.parseColor("#666666");
        int blueColor = Color.parseColor("#5676fc");
        // Segments are appended in reading order and rendered into mProtocol by show(); the two
        // blue segments carry click handlers.
        StyleBuilder boldBuilder = new StyleBuilder()
                .addTextStyle("使用APP前，你需先同意")
                .textColor(blackColor)
                .commit();
        boldBuilder.addTextStyle("《用户协议》")
                .textColor(blueColor)
                .click(new ClickListener() {
                    @Override
                    public void click(String text) {
                        // Opens the document with the native toolbar shown, since this overload
                        // passes hideNativeToolbar as false.
                        PrivacyWebActivity.start(mContext,"https://img.app.example/assets/about/user.html","《用户协议》");
                    }
                })
                .commit();
        boldBuilder.addTextStyle("和")
                .textColor(blackColor)
                .commit();
        boldBuilder.addTextStyle("《隐私政策》")
                .textColor(blueColor)
                .click(new ClickListener() {
                    @Override
                    public void click(String text) {
                        PrivacyWebActivity.start(mContext,"https://img.app.example/assets/about/yingsi.html","《隐私协议》");
                    }
                })
                .commit();
        boldBuilder.addTextStyle("，否则将退出应用")
                .textColor(blackColor)
                .commit();
        boldBuilder.show(mProtocol);
    }

    /**
     * Returns this, so it can be chained straight into show().
     */
    public SecondProtocolDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    /**
     * Separate from ProtocolDialog's interface of the same shape, so one listener object must
     * implement each to serve both dialogs.
     */
    public interface OnClickBottomListener {
        void onPositiveClick();
        void onNegativeClick();
    }
}
