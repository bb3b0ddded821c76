/*
 * Listens for push broadcasts and, for pass-through payloads whose JSON carries a newsid, opens
 * the news detail screen for that id in a new task.
 */
package cn.evvomex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.evvomex.MyApplication;
import cn.evvomex.activity.homePage.policy.NewsDoubleDetailActivity;

import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));

        // Only action 10001 is handled; every other action is only logged.
        switch (bundle.getInt("action")) {
            case 10001:
                // 获取透传数据
                byte[] payload = bundle.getByteArray("payload");
                if (payload != null) {
                    // Decoded with the platform default charset; the contains check filters out
                    // other payloads before any JSON parsing.
                    String data = new String(payload);
                    MyApplication application = (MyApplication) context.getApplicationContext();
                    if (data.contains("newsid")){
                        try {
                            JSONObject jsonPush=new JSONObject(data);
                            // newsid must parse as a long; any JSON or number error falls into the
                            // empty catch, and the push is dropped without opening anything.
                            long nNewID=Long.parseLong(jsonPush.getString("newsid"));
                            Intent intentOpen = new Intent(context, NewsDoubleDetailActivity.class);
                            intentOpen.putExtra("newsid", nNewID);
                            // The filter extras are passed empty and topnews as "y".
                            intentOpen.putExtra("type", "");
                            intentOpen.putExtra("place","");
                            intentOpen.putExtra("department", "");
                            intentOpen.putExtra("province", "");
                            intentOpen.putExtra("city", "");
                            intentOpen.putExtra("topnews", "y");
                            // A receiver's context is not an Activity, so the screen has to start
                            // in a new task.
                            intentOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intentOpen);
                        } catch (Exception e) {
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
