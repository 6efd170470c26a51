/*
 * Modal dialog asking the user to read the user agreement and privacy policy, with inline links
 * that open each document in PrivacyWebActivity. onCreate inflates the layout and disables closing
 * by back key or outside touch. It then binds the views before attaching handlers, since the
 * handlers use the bound buttons. Either button notifies the optional OnClickBottomListener and
 * then dismisses, leaving the meaning of accept or refuse to the caller.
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

public class ProtocolDialog extends Dialog {
    private TextView positiveBn;
    private TextView negtiveBn;
    private TextView mProtocol;
    /**
     * May be null; handlers read it at click time, so it can be set before or after show().
     */
    public OnClickBottomListener onClickBottomListener;
    private boolean isSingle = false;
    private Context mContext;

    public ProtocolDialog(Context context) {
        super(context, R.style.CustomDialog);
        // Used by the link handlers to start PrivacyWebActivity; start() adds
        // FLAG_ACTIVITY_NEW_TASK, so a non-Activity context also works.
        mContext=context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_protocol);
        // Both are off, so only the two buttons can close the dialog.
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
                // The listener runs before dismiss(), so anything it shows appears while this
                // dialog is still up.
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
        // Failures from Dialog.show, such as an invalid window token, are printed and ignored; the
        // caller can't tell from this call whether the dialog appeared.
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    private void initView(){
        negtiveBn = (TextView) this.findViewById(R.id.negtive);
        positiveBn = (TextView) this.findViewById(R.id.positive);
        mProtocol = (TextView) this.findViewById(R.id.mProtocol);

        // Gray for plain text and blue for the two clickable document names.
        int blackColor = Color.parseColor("#666666");
        int blueColor = Color.parseColor("#5676fc");
        // Builds one sentence from styled segments in display order and renders it into mProtocol
        // with show(); each link segment gets its own click handler.
        StyleBuilder boldBuilder = new StyleBuilder()
                .addTextStyle("你可阅读")
                .textColor(blackColor)
                .commit();
        boldBuilder.addTextStyle("《用户协议》")
                .textColor(blueColor)
                .click(new ClickListener() {
                    @Override
                    public void click(String text) {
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
        boldBuilder.addTextStyle("了解详细信息。如果你同意，请点击下面按钮开始接受我们的服务。")
                .textColor(blackColor)
                .commit();
        boldBuilder.show(mProtocol);
    }

    /**
     * Returns this for chaining, e.g. new ProtocolDialog(ctx).setOnClickBottomListener(l).show().
     */
    public ProtocolDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        this.onClickBottomListener = onClickBottomListener;
        return this;
    }

    /**
     * Callback for the two buttons; exactly one method fires per click, just before the dialog
     * dismisses.
     */
    public interface OnClickBottomListener {
        void onPositiveClick();
        void onNegativeClick();
    }
}
