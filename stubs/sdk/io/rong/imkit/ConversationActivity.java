/*
 * Stand-in for the RongIM SDK's conversation screen (not served anywhere reachable): a plain screen that shows
 * the title of the conversation it was opened for.
 */
package io.rong.imkit;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ConversationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText(getIntent().getData() == null ? "" : getIntent().getData().getQueryParameter("title"));
        setContentView(title);
    }
}
