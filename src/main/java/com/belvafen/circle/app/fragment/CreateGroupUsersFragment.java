/*
 * Collects nicknames into a member list and hands that list to ActionApi when done. Text typed
 * into the field triggers SuggestionApi lookups, shown in a second list that stays hidden while it
 * is empty. The add button moves the trimmed text into members, and a tap on a row removes it.
 * Done reads addUser, which the caller sets before the view is built, to choose between one join
 * request per member and a single open request.
 */
package com.belvafen.circle.app.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.adapter.GroupAddUserAdapter;
import com.belvafen.circle.app.adapter.SuggestionListAdapter;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.SuggestionApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Subscriber;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;

import java.util.ArrayList;

/**
 * Picks the members of a group chat: nicknames typed (with suggestions) are added to a list, a
 * tap on a member takes it off. Done opens the group named by the "groupname" extra
 * (CreateGroupChatFragment) with them and shows the conversations; with addUser (the "*Add*" row
 * of the group info) it adds them to the group in the "groupchat" extra and goes back.
 */
public class CreateGroupUsersFragment extends Fragment {

	private static final String THIS_FILE = "Create Group Users Fragment";
	/**
	 * Must be set before onCreateView runs: it picks the title there and, later, the branch the
	 * done button takes.
	 */
	public Boolean addUser = false;
	/**
	 * A field rather than a local of onCreateView, so picked members survive a rebuilt view as
	 * long as the fragment instance lives; memberAdapter shows this same list.
	 */
	private final ArrayList<Subscriber> members = new ArrayList<Subscriber>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_create_group_users, container, false);
		getActivity().setTitle(addUser ? LocaleController.getString("group_info_add_user", R.string.group_info_add_user)
				: getActivity().getIntent().getStringExtra("groupname"));

		final EditText to = (EditText) view.findViewById(R.id.group_users_to);
		final ListView suggestionList = (ListView) view.findViewById(R.id.group_users_suggestions);
		final ArrayList<Subscriber> suggestions = new ArrayList<Subscriber>();
		// closeSuggestionList is overridden so the adapter can hide this list on its own.
		final SuggestionListAdapter suggestionAdapter = new SuggestionListAdapter(getActivity(), suggestions, to) {
			@Override
			public void closeSuggestionList() {
				suggestionList.setVisibility(View.GONE);
			}
		};
		suggestionList.setAdapter(suggestionAdapter);
		final SuggestionApi suggestion = new SuggestionApi(getActivity());
		to.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Rebuilt on every edit. An empty field clears the suggestions and hides the list
				// instead of querying with an empty string.
				suggestions.clear();
				if (s.length() > 0) {
					suggestions.addAll(suggestion.suggest_nickname(s.toString()));
				}
				suggestionList.setVisibility(suggestions.isEmpty() ? View.GONE : View.VISIBLE);
				suggestionAdapter.notifyDataSetChanged();
			}
		});

		final GroupAddUserAdapter memberAdapter = new GroupAddUserAdapter(getActivity(), members);
		ListView memberList = (ListView) view.findViewById(R.id.group_users_list);
		memberList.setAdapter(memberAdapter);
		memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				// position indexes members directly because memberAdapter is built on that same
				// list.
				members.remove(position);
				memberAdapter.notifyDataSetChanged();
			}
		});

		view.findViewById(R.id.group_users_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String nickname = to.getText().toString().trim();
				if (nickname.length() == 0) {
					Toast.makeText(getActivity(), R.string.empty_nickname_alert, Toast.LENGTH_SHORT).show();
					return;
				}
				// The field is cleared before the checks below, so a rejected nickname (the user's
				// own or a duplicate) vanishes without any message.
				to.setText("");
				// Comparisons ignore case, so "Ann" and "ann" count as one member, and the
				// signed-in account cannot add itself.
				if (nickname.equalsIgnoreCase(MainApplication.getAccount().getNickname())) {
					return;
				}
				for (Subscriber member : members) {
					if (member.getNickname().equalsIgnoreCase(nickname)) {
						return;
					}
				}
				// Only the nickname is filled in on the new member here.
				Subscriber member = new Subscriber(getActivity());
				member.setNickname(nickname);
				members.add(member);
				memberAdapter.notifyDataSetChanged();
			}
		});

		view.findViewById(R.id.group_users_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Done with no members shows the same empty-nickname toast as an empty add.
				if (members.isEmpty()) {
					Toast.makeText(getActivity(), R.string.empty_nickname_alert, Toast.LENGTH_SHORT).show();
					return;
				}
				ActionApi actionApi = new ActionApi(getActivity());
				if (addUser) {
					String groupId = getActivity().getIntent().getStringExtra("groupchat");
					// a join request names one member
					for (Subscriber member : members) {
						// Each member gets its own one-element list, so three members mean three
						// sendJoinChatGroup calls for the same groupId.
						ArrayList<Subscriber> one = new ArrayList<Subscriber>();
						one.add(member);
						actionApi.sendJoinChatGroup(groupId, one);
					}
					// Returns to the screen underneath once all the requests are handed to
					// ActionApi.
					getActivity().getSupportFragmentManager().popBackStack();
				} else {
					String name = getActivity().getIntent().getStringExtra("groupname");
					Logger.d(THIS_FILE, "Open group " + name + " with " + members.size());
					// A copy is passed, so later changes to members do not alter the list given to
					// ActionApi.
					actionApi.sendOpenChatGroup(name, new ArrayList<Subscriber>(members));
					// Only HomeActivity can switch content; in any other host the screen stays as
					// it is after sending.
					if (getActivity() instanceof HomeActivity) {
						((HomeActivity) getActivity()).switchContentWithNewWindow(new KomConversationListFragment(), "50");
					}
				}
			}
		});
		return view;
	}
}
