/*
 * Chooses which PIN screen to show when the activity is created. A Wallet is built while the
 * fields initialize, which loads the saved profile from preferences before onCreate runs. If that
 * profile has no PIN, an add-PIN fragment fills the content view; otherwise a verify-PIN fragment
 * does.
 */
package com.belvafen.circle.wallet.activity;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.wallet.data.Wallet;
import com.belvafen.circle.wallet.fragment.AddPinFragment;
import com.belvafen.circle.wallet.fragment.VerifyPinFragment;

public class VerifyPinActivity extends AppCompatActivity {

    private Wallet wallet = new Wallet();
    private PreferencesWrapper prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        // Fragments are added only on a fresh start, because on recreation the fragment manager
        // restores the existing one and adding again would stack a second fragment.
        if (savedInstanceState == null && wallet.getPin() == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AddPinFragment()).commit();
        } else if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new VerifyPinFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


}
