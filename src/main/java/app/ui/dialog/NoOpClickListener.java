/*
 * Click listener whose onClick does nothing; its constructor takes an hbMain but keeps no state.
 */
package app.ui.dialog;

import android.view.View;

import com.nordetor.mjxxyydd.columns.huiben.hbMain;

// 无响应的 OnClickListener
public class NoOpClickListener implements View.OnClickListener {

    public NoOpClickListener(hbMain activity) {
    }

    @Override
    public void onClick(View v) {
        // do nothing
    }
}
