/*
 * Gathers a six-digit PIN through six single-character fields, moving focus forward as each is
 * filled, and on button press stores the joined PIN in a Wallet, saves it and finishes the host
 * activity with RESULT_OK. All six field watchers share one StringBuilder, sb, which holds at most
 * one character and works as a gate: each edit first empties it, a field that then holds exactly
 * one character puts it into sb and passes focus on, and a field left empty keeps focus. The last
 * field hands focus to the button and hides the keyboard instead of moving to another field.
 */
package com.belvafen.circle.wallet.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.utils.Utilities;
import com.belvafen.circle.wallet.data.Wallet;

import org.json.JSONException;
import org.json.JSONObject;

public class AddPinFragment extends Fragment {

	private static String THIS_FILE = AddPinFragment.class.getSimpleName();
	private View primaryView;
	private Wallet wallet = new Wallet();
	private EditText pin_one;
	private EditText pin_two;
    private EditText pin_three;
    private EditText pin_four;
    private EditText pin_five;
    private EditText pin_six;
    /**
     * Gate buffer shared by all six watchers; its length, 0 or 1, records whether the latest edit
     * left a single character in the field being edited.
     */
    StringBuilder sb = new StringBuilder();
	
	private Button pin_button;

	
	public AddPinFragment() {
	}
	
	public AddPinFragment (String response) {
		
		try {
			new JSONObject(response);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
			Bundle savedInstanceState) {
		primaryView = inflater.inflate(R.layout.activity_wallet_add_pin,
				null, false);
		
		pin_one 		= (EditText) primaryView.findViewById(R.id.wallet_add_pin_one);
		pin_two 		= (EditText) primaryView.findViewById(R.id.wallet_add_pin_two);
        pin_three 	    = (EditText) primaryView.findViewById(R.id.wallet_add_pin_three);
        pin_four 	    = (EditText) primaryView.findViewById(R.id.wallet_add_pin_four);
        pin_five 	    = (EditText) primaryView.findViewById(R.id.wallet_add_pin_five);
        pin_six 	    = (EditText) primaryView.findViewById(R.id.wallet_add_pin_six);
		pin_button 		= (Button) primaryView.findViewById(R.id.wallet_add_pin_button);

        pin_one.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                // charSequence is the field's whole new text, so with length 1 it is exactly the
                // typed digit. Typing "7" into an empty pin_one: beforeTextChanged empties sb,
                // this appends "7" and focus moves to pin_two.
                boolean success = sb.length() == 0 & pin_one.length() == 1;
                if (success){
                    sb.append(charSequence);
                    pin_one.clearFocus();
                    pin_two.requestFocus();
                    pin_two.setCursorVisible(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Clearing first means every edit starts with an empty buffer, whichever field
                // filled it last.
                if (sb.length()==1)
                    sb.deleteCharAt(0);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // After a deletion sb stays empty, so focus is kept on this field; after a digit
                // sb holds it and focus has already moved on.
                if(sb.length()==0){
                    pin_one.requestFocus();
                }
            }
        });

        // Same gate logic as pin_one, advancing from pin_two to pin_three; the watchers for fields
        // three to five follow the same pattern one field further along.
        pin_two.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                boolean success = sb.length() == 0 & pin_two.length() == 1;
                if (success){
                    sb.append(charSequence);
                    pin_two.clearFocus();
                    pin_three.requestFocus();
                    pin_three.setCursorVisible(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                if (sb.length()==1)
                    sb.deleteCharAt(0);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(sb.length()==0){
                    pin_two.requestFocus();
                }
            }
        });

        pin_three.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                boolean success = sb.length() == 0 & pin_three.length() == 1;
                if (success){
                    sb.append(charSequence);
                    pin_three.clearFocus();
                    pin_four.requestFocus();
                    pin_four.setCursorVisible(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                if (sb.length()==1)
                    sb.deleteCharAt(0);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(sb.length()==0){
                    pin_three.requestFocus();
                }
            }
        });

        pin_four.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                boolean success = sb.length() == 0 & pin_four.length() == 1;
                if (success){
                    sb.append(charSequence);
                    pin_four.clearFocus();
                    pin_five.requestFocus();
                    pin_five.setCursorVisible(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                if (sb.length()==1)
                    sb.deleteCharAt(0);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(sb.length()==0){
                    pin_four.requestFocus();
                }
            }
        });

        pin_five.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                boolean success = sb.length() == 0 & pin_five.length() == 1;
                if (success){
                    sb.append(charSequence);
                    pin_five.clearFocus();
                    pin_six.requestFocus();
                    pin_six.setCursorVisible(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                if (sb.length()==1)
                    sb.deleteCharAt(0);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(sb.length()==0){
                    pin_five.requestFocus();
                }
            }
        });

        pin_six.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // The sixth digit ends the chain: focus goes to the button and the keyboard helper
                // is called with this field.
                boolean success = sb.length() == 0 & pin_six.length() == 1;
                if (success){
                    sb.append(charSequence);
                    pin_six.clearFocus();
                    pin_button.requestFocus();
                    Utilities.hideKeyboard(pin_six);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                if (sb.length()==1)
                    sb.deleteCharAt(0);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(sb.length()==0){
                    pin_six.requestFocus();
                }
            }
        });


		pin_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
                // Every field must be nonempty; fields are checked from first to last, and each
                // failing branch shows the same card_add_pin_error toast.
                if (pin_one.getText() != null && pin_one.getText().length() >= 1) {
                    if (pin_two.getText() != null && pin_two.getText().length() >= 1) {
                        if (pin_three.getText() != null && pin_three.getText().length() >= 1) {
                            if (pin_four.getText() != null && pin_four.getText().length() >= 1) {
                                if (pin_five.getText() != null && pin_five.getText().length() >= 1) {
                                    if (pin_six.getText() != null && pin_six.getText().length() >= 1) {
                                        // Joins the fields in order, so digits entered as 1
                                        // through 6 give "123456".
                                        String pin = pin_one.getText().toString() +
                                                pin_two.getText().toString() +
                                                pin_three.getText().toString() +
                                                pin_four.getText().toString() +
                                                pin_five.getText().toString() +
                                                pin_six.getText().toString();
                                        // The PIN is set before save_wallet is called, and only
                                        // after saving is the activity finished with RESULT_OK for
                                        // its caller.
                                        wallet.setPin(pin);
                                        wallet.save_wallet();

                                        getActivity().setResult(Activity.RESULT_OK);
                                        getActivity().finish();


                                    } else {
                                        Toast.makeText(getActivity(), R.string.card_add_pin_error, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), R.string.card_add_pin_error, Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                Toast.makeText(getActivity(), R.string.card_add_pin_error, Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(getActivity(), R.string.card_add_pin_error, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.card_add_pin_error, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(getActivity(), R.string.card_add_pin_error, Toast.LENGTH_SHORT).show();
                }
			}
		});

		
		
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
		

}
