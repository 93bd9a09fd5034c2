/*
 * Only shows the flow_over_used layout; it has no controls, state or logic of its own.
 */
package com.pelvovex.app.ui.base;

import android.os.Bundle;

import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.chekoo.R;

public class FlowOverUsedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flow_over_used);
    }

}
