/*
 * Shows mobile data usage: this month's and today's totals read from AppContext.ebizDB, a monthly
 * quota the user types in, and the remaining amount. The quota is kept as text such as "500M" in
 * the FlowCountInfos preferences. The remaining value is worked out from the text currently in
 * tvMonthTotal and tvMonthUsed. onCreate must call initControls before initFlowCountMonth, because
 * the second reads the used text that the first writes into the views. Saving a quota in the
 * dialog updates the preferences, the views and AppContext's flow check receiver.
 */
package com.pelvovex.app.ui.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvovex.app.AppContext;
import com.pelvovex.app.common.BaseUIHelper;
import com.pelvovex.app.common.BzCustomDialog;
import com.pelvovex.app.ui.BaseActivity;
import com.pelvovex.app.util.DateUtils;
import com.pelvovex.chekoo.R;

public class FlowCountActivity extends BaseActivity {
    private static final String TAG = "FlowCountActivity";
    /**
     * Preference file and key under which the quota text, e.g. "500M", is stored.
     */
    private static final String FLOW_COUNT_INFOS = "FlowCountInfos";
    private static final String FLOW_COUNT_MONTH = "FlowCountMonth";
    private Button btnFlowSettings;
    private Button btnSetInternet;
    private TextView tvMonthUsed;
    private TextView tvMonthTotal;
    private TextView tvMonthLeft;
    private TextView tvDayUsed;
    private Resources res;

    /**
     * Date format for the month range and the day key used to query ebizDB; it gives eight-digit
     * day strings.
     */
    private String pattern = "yyyyMMdd";

    private Context context;

    private EditText etMonthFlow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flow_count);
        res = getResources();
        context = this;
        initControls();
        initFlowCountMonth();

    }

    /**
     * Loads the saved quota, or the placeholder text when none has been set, and fills tvMonthLeft
     * from it.
     */
    private void initFlowCountMonth() {
        SharedPreferences settings = getSharedPreferences(FLOW_COUNT_INFOS, Context.MODE_PRIVATE);
        String flowMonth = settings.getString(FLOW_COUNT_MONTH, "请设置当月流量");
        tvMonthTotal.setText(flowMonth);
        String flowMonthTotal = tvMonthTotal.getText().toString();
        String flowMonthUsed = tvMonthUsed.getText().toString();
        // The used text has an M suffix only when formatFlowCount produced the M form; otherwise
        // it is in K and this branch is skipped.
        if (flowMonthUsed.contains("M")) {
            // With no quota saved, the placeholder is shown and the remaining amount is set to 0M
            // rather than parsed.
            if (tvMonthTotal.getText().toString().equals("请设置当月流量")) {
                tvMonthLeft.setText(0 + "M");
            } else {
                int numFlowMonthUsed = Integer
                        .valueOf(flowMonthUsed.subSequence(0, flowMonthUsed.indexOf("M")).toString());
                int numFlowMonthTotal = Integer.valueOf(flowMonthTotal.subSequence(0, flowMonthTotal.indexOf("M"))
                        .toString());
                // Worked example: quota "500M" and used "120M" parse to 500 and 120, giving
                // "380M".
                tvMonthLeft.setText((numFlowMonthTotal - numFlowMonthUsed) + "M");
            }
        } else {
            if (tvMonthTotal.getText().toString().equals("请设置当月流量")) {
                tvMonthLeft.setText(0 + "M");
            } else {
                int numFlowMonthTotal = Integer.valueOf(flowMonthTotal.subSequence(0, flowMonthTotal.indexOf("M"))
                        .toString());

                tvMonthLeft.setText((numFlowMonthTotal - 1) + "M");
            }
        }
    }

    private void initControls() {
        btnFlowSettings = (Button) findViewById(R.id.buttonFlowSettings);// 流量设置按钮
        btnSetInternet = (Button) findViewById(R.id.buttonSetInternet);// 前往无线设置按钮
        tvMonthUsed = (TextView) findViewById(R.id.textViewFlowCountMonthUsed);// 当月已使用
        tvMonthTotal = (TextView) findViewById(R.id.textViewFlowCountMonthTotal);// 当月总流量
        tvMonthLeft = (TextView) findViewById(R.id.textViewFlowCountMonthLeft);// 当月剩余流量
        tvDayUsed = (TextView) findViewById(R.id.textViewFlowCountDayUsed);// 当日已使用

        // The first and last day of the current month, as yyyyMMdd strings, bound the month's
        // usage query.
        String startDate = DateUtils.getCurrentMonthFirstDay(pattern);
        String endDate = DateUtils.getCurrentMonthLastDay(pattern);
        Long flowMonthCount = AppContext.ebizDB.getAppFlowMonthCount(startDate, endDate);
        // 转成M或者K来显示
        tvMonthUsed.setText(formatFlowCount(flowMonthCount));

        String currentDate = DateUtils.getCurrentDateStr("yyyyMMdd");
        // Today's row may be missing, in which case 0K is shown instead of formatting null.
        if (AppContext.ebizDB.getAppFlowCount(currentDate) != null) {
            tvDayUsed.setText(formatFlowCount(AppContext.ebizDB.getAppFlowCount(currentDate)));
        } else {
            tvDayUsed.setText("0K");
        }

        btnSetInternet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 前往无线设置界面
                BaseUIHelper.showInternetSettings(context);
            }
        });

        btnFlowSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The entry view and etMonthFlow are recreated on each click, so the positive
                // button reads the field of the dialog just opened.
                final View textEntryView = LayoutInflater.from(context).inflate(R.layout.flow_count_text_entry, null);
                etMonthFlow = (EditText) textEntryView.findViewById(R.id.editTextMonthFlow);
                // 设置月流量
                new BzCustomDialog.Builder(context).setTitle("请输入本月流量").setContentView(textEntryView)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The M suffix is appended before checking, so the pattern accepts
                                // 1 to 9 digits; 999999999 still fits in an int for the parse
                                // below.
                                String monthFlow = etMonthFlow.getText().toString() + "M";
                                if (!monthFlow.matches("\\d{1,9}M")) {
                                    return;// 空的或不是整数的流量不保存，对话框留着
                                }
                                tvMonthTotal.setText(monthFlow);
                                // 保存流量设置
                                SharedPreferences settings = getSharedPreferences(FLOW_COUNT_INFOS, Context.MODE_PRIVATE);
                                settings.edit().putString(FLOW_COUNT_MONTH, monthFlow).commit();

                                String flowMonthUsed = tvMonthUsed.getText().toString();
                                int numFlowMonthUsed = 0;
                                int numFlowMonthTotal = 0;
                                // A used value in K form leaves numFlowMonthUsed at 0, so the
                                // remaining amount equals the whole quota.
                                if (flowMonthUsed.contains("M")) {
                                    numFlowMonthUsed = Integer.valueOf(flowMonthUsed
                                            .subSequence(0, flowMonthUsed.indexOf("M")).toString());
                                }
                                if (monthFlow.contains("M")) {
                                    numFlowMonthTotal = Integer.valueOf(monthFlow.subSequence(0,
                                            monthFlow.indexOf("M")).toString());

                                }
                                // 改变剩余的流量
                                tvMonthLeft.setText((numFlowMonthTotal - numFlowMonthUsed) + "M");

                                ((AppContext) context.getApplicationContext()).initCheckFlowCountReceiver();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create().show();
            } // -- onClick(View v)
        });// -- btnFlowSettings.setOnClickListener
    }

    /**
     * Converts a byte count by integer division: 3145728 bytes gives 3145728/1024/1024 = 3, shown
     * as "3M"; 5000 bytes gives 5000/1024 = 4, shown as "4K"; any count whose K quotient is 1 or
     * less shows "0K"; a null count returns null.
     */
    private String formatFlowCount(Long flowBytes) {
        String result = null;
        if (flowBytes != null) {
            // The check is strictly greater than 1, so 1.5 MB (1572864 bytes) gives 1 here and is
            // shown as 1536K.
            if (flowBytes / 1024 / 1024 > 1) {// 大于1MB则将流量显示为M格式
                result = flowBytes / 1024 / 1024 + "M";
            } else if (flowBytes / 1024 > 1) {// 大于1KB则将流量显示为K格式
                result = flowBytes / 1024 + "K";
            } else {
                result = "0K";
            }
        }
        return result;
    }
}
