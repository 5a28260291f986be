/*
 * When run, calls MainApp.instance.finishAllActivities() and then starts the Advert activity
 * through the held Qcodepay instance, passing the integer extra "hasadv" set to 0.
 */
package app.ads;

import android.content.Intent;

import com.nordetor.mjxxyydd.Advert;
import com.nordetor.mjxxyydd.application.MainApp;
import com.nordetor.mjxxyydd.qcode.Qcodepay;

public class AdvertLauncher extends Thread{

    public final Qcodepay payActivity;

    public AdvertLauncher(Qcodepay payActivity) {
        this.payActivity = payActivity;
    }

    @Override
    public void run() {
        MainApp.instance.finishAllActivities();
        Intent intent = new Intent(payActivity.getApplicationContext(), Advert.class);
        intent.putExtra("hasadv", 0);
        payActivity.startActivity(intent);
    }
}
