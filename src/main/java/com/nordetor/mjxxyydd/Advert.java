package com.nordetor.mjxxyydd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nordetor.mjxxyydd.application.MainApp;

/**
 * The app's (re)start entry, started with the extra "hasadv" after all activities were finished
 * (a book change, a payment). The advert it would show is not rebuilt: it reloads the saved state
 * (book, user, settings) and opens MainActivity, which loads the book again.
 */
public class Advert extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApp.loadState(this);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
