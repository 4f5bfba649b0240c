/*
 * Shows the user's points as a balance, first from the cached account and then refreshed from the
 * server. getUserProfile writes the cached value and starts a server update with this fragment as
 * listener; a successful onUpdateUserInfo reloads the account and writes the value again.
 */
package com.belvafen.circle.wallet.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.api.OnUpdateUser;
import com.belvafen.circle.app.api.UserApi;
import com.belvafen.circle.app.application.MainApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceFragment extends Fragment implements  OnUpdateUser {

	private static String THIS_FILE = BalanceFragment.class.getSimpleName();
	private View primaryView;
	private TextView balance;
	
	public BalanceFragment (String response) {
		
		try {
			new JSONObject(response);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public BalanceFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
			Bundle savedInstanceState) {
		primaryView = inflater.inflate(R.layout.activity_wallet_balance,
				null, false);
		
		balance = (TextView) primaryView.findViewById(R.id.balance_amount);
		
		getUserProfile();
		
		return primaryView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void getUserProfile() {

        // Points are shown with ".00" appended, so 250 points appear as "250.00".
        balance.setText(MainApplication.account.getPoints() + ".00");

        try {
            UserApi userApi = new UserApi();
            userApi.setListener(this);
            userApi.updateUserInfofromServer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpdateMLStatus(Boolean status) {

    }

    @Override
    public void onUpdateUserInfo(Boolean status) {
        // A false status leaves the displayed value unchanged.
        if (status) {
            MainApplication.reloadAccount();
            balance.setText(MainApplication.account.getPoints() + ".00");
        }
    }

    @Override
    public void onValidateUser(Boolean status) {

    }
}
