/*
 * Shows the scanned barcode text passed in the intent extras under BARCODE_RESULT. The user can
 * copy it to the clipboard, which brings up a confirmation dialog, and an http or https result is
 * also opened in the browser at once.
 */
package com.pelvovex.app.ui.base;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.TextView;

import com.pelvovex.app.common.BaseUIHelper;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.ui.cheku.common.deal.DialogFactory;
import com.pelvovex.chekoo.R;

public class BarcodeResultActivity extends BaseActivity {
    /**
     * The caller must set this extras key; initControls reads the result string from it.
     */
    public static final String BARCODE_RESULT = "barcodeResult";
    ClipboardManager cbMgr;

    private Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_result);
        res = getResources();
        cbMgr = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        initControls();
    }

    /**
     * 初始化控件
     * 
     */
    private void initControls() {
        setTitle(R.string.barcode_result);

        Bundle bundle = getIntent().getExtras();
        final String result = bundle.getString(BARCODE_RESULT);

        TextView barcodeResultTv = (TextView) findViewById(R.id.barcode_result_tv);
        barcodeResultTv.setText(result);

        Button copyContBtn = (Button) findViewById(R.id.copy_content_btn);
        copyContBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies through the clipboard service obtained in onCreate, so initControls must
                // run after cbMgr is assigned.
                cbMgr.setText(result);

                DialogFactory dialogFactory = new DialogFactory();
                Dialog dialog = dialogFactory.createAlertDialog(BarcodeResultActivity.this, "提示",
                        res.getString(R.string.already_copy_content), "确定");
                dialog.show();
            }
        });

        // Runs during onCreate, not on a click: a URL result starts the browser as soon as this
        // screen opens, while other text just stays displayed.
        if (URLUtil.isHttpUrl(result) || URLUtil.isHttpsUrl(result)) {
            BaseUIHelper.openBrowser(BarcodeResultActivity.this, result);
        }
    }
}
