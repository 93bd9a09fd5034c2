/*
 * Shows the about screen. It sets the action bar title from mTitleName, then fills one TextView
 * with version text built from AppContext.versionName.
 */
package com.pelvovex.app.ui.base;

import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import com.pelvovex.app.AppContext;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.chekoo.R;

public class AboutActivity extends BaseActivity {
    private static String mTitleName = "关于我们";
    private Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        res = getResources();
        showSupportActionBar(mTitleName, true, false);

        initControls();
    }

    /**
     * 初始化控件
     * 
     */
    private void initControls() {
        setTitle(R.string.aboutus);

        String versionName = AppContext.versionName;
        TextView currentVerInfo = (TextView) findViewById(R.id.app_name_ver_info_tv);

        // The current_ver_info string resource takes the version name as its format argument, so
        // the shown text follows AppContext.versionName.
        currentVerInfo.setText(res.getString(R.string.current_ver_info, versionName));
    }
}
