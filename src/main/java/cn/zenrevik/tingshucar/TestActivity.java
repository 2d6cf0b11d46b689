/*
 * Logs the "FromApp" extra and calls TestService.init when created, then finishes itself on its
 * first resume, so it leaves no lasting screen. The static instance and the stored intent are only
 * assigned, never read here.
 */
package cn.zenrevik.tingshucar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenrevik.tskit.log.LogMgr;
import com.zenrevik.tskit.service.TestService;
import com.umeng.analytics.MobclickAgent;

public class TestActivity extends Activity {
    private Intent intent = null;
    private static TestActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("TestActivity", "TestActivity onCreate");
        instance = this;
        setContentView(R.layout.activity_test);


        intent = getIntent();
        LogMgr.logInfo("TestActivity", "onCreate: FromApp:" + intent.getStringExtra("FromApp"));
        TestService.init();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.intent = intent;
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);
        // Finishing in onResume closes the activity as soon as it is visible; the analytics
        // onPause still runs afterwards, so the onResume and onPause calls stay paired.
        finish();


    }
}
