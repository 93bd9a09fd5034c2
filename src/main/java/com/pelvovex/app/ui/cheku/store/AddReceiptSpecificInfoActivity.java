/*
 * Edits one piece of text and hands it back to the caller. The caller supplies the title, starting
 * text, maximum length and the result code to answer with.
 */
package com.pelvovex.app.ui.cheku.store;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.chekoo.R;

/**
 * 编辑一段文字（如详细地址）：传入 title、mimecontent、num（最多字数）、resultcode，
 * 保存后以 resultcode 返回 result。
 */
public class AddReceiptSpecificInfoActivity extends BaseActivity {
	private EditText content_et;
	private TextView mConfirmBtn;
	private int resultcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_receipt_specific_info);
		Bundle bundle = getIntent().getExtras();
		// The extras are required: there is no null check, and resultcode is returned as the
		// activity's result code instead of RESULT_OK.
		resultcode = bundle.getInt("resultcode");
		showSupportActionBar(bundle.getString("title"), true, false);

		content_et = (EditText) findViewById(R.id.content_et);
		// The length filter caps input at num characters; the hint shows the same limit.
		content_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(bundle.getInt("num")) });
		content_et.setText(bundle.getString("mimecontent"));
		content_et.setHint("最多" + bundle.getInt("num") + "字");

		mConfirmBtn = (TextView) findViewById(R.id.content_confirm_btn);
		mConfirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// Leading and trailing spaces are trimmed before the text is returned.
				data.putExtra("result", content_et.getText().toString().trim());
				setResult(resultcode, data);
				finish();
			}
		});
	}
}
