// Stand-in for the Shanyan one-key login SDK (not served): the auth page, drawn from the app's ShanYanUIConfig:
// the masked number, the privacy box, the login button and the app's own views.
package com.chuanglan.shanyan_sdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.chuanglan.shanyan_sdk.tool.ShanYanUIConfig;

public class ShanYanOneKeyActivity extends Activity {
    private CheckBox privacy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShanYanUIConfig config = OneKeyLoginManager.getInstance().getAuthThemeConfig();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView nav = new TextView(this);
        nav.setText(config.navText);
        root.addView(nav);
        // In this stub the number shown comes from the system property tn.sim.number or a fixed
        // default, not from the mobile carrier as in the Shanyan SDK; only its first three and
        // last four digits are shown.
        String number = System.getProperty("tn.sim.number", "13800138000");
        TextView masked = new TextView(this);
        masked.setText(number.substring(0, 3) + "****" + number.substring(number.length() - 4));
        root.addView(masked);
        Button login = new Button(this);
        login.setText(config.logBtnText);
        login.setOnClickListener(v -> clickLogin());
        root.addView(login);
        privacy = new CheckBox(this);
        privacy.setText(config.privacyText);
        privacy.setChecked(config.privacyState);
        root.addView(privacy);
        for (android.view.View view : config.customViews) {
            if (view.getParent() != null) {
                ((android.view.ViewGroup) view.getParent()).removeView(view);
            }
            root.addView(view);
        }
        setContentView(root);
        OneKeyLoginManager.getInstance().onAuthPageShown(this);
    }

    public void setPrivacyChecked(boolean checked) {
        privacy.setChecked(checked);
    }

    public void clickLogin() {
        OneKeyLoginManager.getInstance().onLoginClicked(privacy.isChecked());
    }

    @Override
    public void onBackPressed() {
        OneKeyLoginManager.getInstance().onBackClicked();
        super.onBackPressed();
    }
}
