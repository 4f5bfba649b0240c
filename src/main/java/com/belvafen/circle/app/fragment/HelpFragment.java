/*
 * Shows a help screen of five features, each with an icon, a name and a one-line description.
 * onCreateView fills two lists from the same parallel arrays: a RecyclerView through HelpAdapter
 * over Help items, and a ListView through CustomAdapter over HelpDetails whose icons are looked up
 * by resource name. Tapping a ListView row puts three string extras on the host activity's intent
 * and hands a new HelpDetailFragment to HomeActivity. Both lists are rebuilt each time the view is
 * created.
 */
package com.belvafen.circle.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.activity.RegistrationActivity;
import com.belvafen.circle.app.activity.TutorialActivity;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpFragment extends Fragment {

    private static String THIS_FILE = "Help Fragment";
    private ListView helpListView;

    private RecyclerView helpRv;
    private HelpAdapter adapter;
    private List<Help> helpList;
    private WebURLApi WebURL;

    /**
     * Parses jsonString and discards the result, so no field is set from it. A malformed string
     * only prints a stack trace, and the fragment ends up the same as with the no-argument
     * constructor.
     */
    public HelpFragment(String jsonString) {
        try {
            new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public HelpFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout_* attributes are not turned into layout
        // parameters here; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.activity_help, null, false);
        WebURL = new WebURLApi(getActivity());
        getActivity().setTitle(LocaleController.getString("help_title", R.string.help_title));

        // RecyclerView
        helpRv = (RecyclerView) view.findViewById(R.id.help_rv);
        helpRv.setLayoutManager(new LinearLayoutManager(getActivity()));

        helpList = new ArrayList<>();
        helpListView = (ListView) view.findViewById(R.id.helpListView);
        // words_list, description_list and drawablehelp_id run in parallel, one entry per row, in
        // the same order as HelpAdapter's imageList. help_image, help_title and help_desc are read
        // by the tapped row's position.
        final String[] words_list = {"Shout", "Join", "Chat", "Poke", "Points"};
        final String[] description_list = {"Use Shout to broadcast your thoughts to the world",
                "Join someone's CIRCLE and never miss a Shout", "Com someone to start a private chat",
                "Need someone's instant attention? send a pop-up message using Poke",
                "Points makes the CIRCLE world go round Buy them, earn them or share them"};
        final String[] help_image = {"help_bomm", "help_follow1", "help_popp", "help_ding", "help_koinz" };
        final String[] drawablehelp_id = {"kast", "follow", "kom", "poke", "klyx" };
        final String[] help_title = {"bomm", "fren", "popp", "ding", "koinz" };
        final String[] help_desc = {"bomm_description", "fren_description", "popp_description", "ding_description", "koinz_description" };

        details = new ArrayList<>();

            // The order matters because HelpAdapter pairs each entry with the icon at the same
            // index in its imageList, e.g. Shout with ic_shout and Points with ic_point.
            helpList.add(new Help(words_list[0], description_list[0]));
            helpList.add(new Help(words_list[1], description_list[1]));
            helpList.add(new Help(words_list[2], description_list[2]));
            helpList.add(new Help(words_list[3], description_list[3]));
            helpList.add(new Help(words_list[4], description_list[4]));

        // The adapter keeps this list itself rather than a copy.
        adapter = new HelpAdapter(helpList, getActivity());
        helpRv.setAdapter(adapter);

        for(int k = 0; k < words_list.length; k++){
            HelpDetails detailObj = new HelpDetails();
            // Builds a drawable name from the id plus a trailing 1 and resolves it at runtime,
            // e.g. k = 0 gives help_kast1 and k = 4 gives help_klyx1. getIdentifier returns 0 when
            // no drawable has that name, and that 0 is stored as the icon.
            int resId = getResources().getIdentifier("help_"+drawablehelp_id[k]+"1", "drawable", MainApplication.applicationContext.getPackageName());
            detailObj.setIcon(resId);
            detailObj.setWords(words_list[k]);
            detailObj.setDescription(description_list[k]);
            details.add(detailObj);
        }

        // details is fully filled before CustomAdapter receives it.
        helpListView.setAdapter(new CustomAdapter(details, getActivity()));
        helpListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // A fresh intent replaces the activity's own intent, so extras from the previous
                // intent are no longer reachable through getActivity().getIntent().
                Intent i = new Intent();
                i.putExtra("help_image", help_image[position]);
                i.putExtra("help_title", help_title[position]);
                i.putExtra("help_desc", help_desc[position]);
                
                Logger.d(help_title[position], help_desc[position]);
                getActivity().setIntent(i);
                // The new fragment gets no arguments, so the tapped row's data travels only on the
                // activity intent set just above.
                switchFragment(new HelpDetailFragment());
            }
        });

        return view;
    }

    /**
     * Does nothing when the fragment is detached. Otherwise it passes the fragment and the tag
     * "23" to its host's switchContent (HomeActivity, or the menus' RegistrationActivity and
     * TutorialActivity).
     */
    private void switchFragment(Fragment fragment) {
        if (getActivity() == null)
            return;

        if (getActivity() instanceof HomeActivity) {
            HomeActivity fca = (HomeActivity) getActivity();
            fca.switchContent(fragment, "23");
        } else if (getActivity() instanceof RegistrationActivity) {
            ((RegistrationActivity) getActivity()).switchContent(fragment, "23");
        } else if (getActivity() instanceof TutorialActivity) {
            ((TutorialActivity) getActivity()).switchContent(fragment, "23");
        }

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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // When called, removes every item already in the menu, including ones added by the
        // activity, so this screen shows no menu actions.
        menu.clear();
    }



    /**
     * Filled in onCreateView and shared by reference with CustomAdapter; null until the view is
     * first created.
     */
    private ArrayList<HelpDetails> details;

    /**
     * One ListView row. icon is a drawable resource id and is 0 when the name lookup failed.
     */
    public class HelpDetails {
        int icon;
        String words;

        String description;

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getWords() {
            return words;
        }

        public void setWords(String words) {
            this.words = words;
        }

        public int getIcon() {
            return icon;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }
    }

    /**
     * Reuses convertView when the ListView passes one and inflates activity_help_list only for new
     * rows. It then fills the logo, label and label2 views from the entry at that position.
     */
    public class CustomAdapter extends BaseAdapter {

        Context _c;
        private ArrayList<HelpDetails> _data;

        CustomAdapter(ArrayList<HelpDetails> data, Context c) {
            this._data = data;
            this._c = c;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) _c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.activity_help_list, null);

            }

            ImageView imageView = (ImageView) convertView.findViewById(R.id.logo);
            TextView textView = (TextView) convertView.findViewById(R.id.label);
            TextView textViewDesc = (TextView) convertView.findViewById(R.id.label2);


            HelpDetails details = _data.get(position);
            imageView.setImageResource(details.icon);
            textView.setText(details.words);
            textViewDesc.setText(details.description);

            return convertView;
        }

        @Override
        public int getCount() {
            return _data.size();
        }

        @Override
        public Object getItem(int position) {
            return _data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids stay stable only while the list order does
            // not change.
            return position;
        }
    }


    /**
     * Text for one RecyclerView row; its icon lives in HelpAdapter's imageList at the same index.
     */
    private class Help {
        private String title;
        private String description;

        public Help(String title, String description) {
            this.title = title;
            this.description = description;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }

    /**
     * Each row's icon is imageList at the bound position, so helpList may hold at most the five
     * icons added in the constructor; a sixth item would throw IndexOutOfBoundsException when
     * bound.
     */
    private class HelpAdapter extends RecyclerView.Adapter<HelpAdapter.HelpViewHolder> {
        List<Help> helpList;
        Context context;
        List<Integer> imageList;

        public HelpAdapter(List<Help> helpList, Context ctx) {
            this.helpList = helpList;
            this.context = ctx;
            imageList = new ArrayList<Integer>();
            imageList.add(R.drawable.ic_shout);
            imageList.add(R.drawable.ic_join);
            imageList.add(R.drawable.ic_chat);
            imageList.add(R.drawable.ic_poke);
            imageList.add(R.drawable.ic_point);
        }

        @Override
        public HelpViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View view = LayoutInflater.from(context).inflate(R.layout.activity_help_list, parent, false);
            return new HelpViewHolder(view);
        }

        @Override
        public void onBindViewHolder(HelpViewHolder helpViewHolder, int i) {
            Help help = helpList.get(i);
            helpViewHolder.titleTv.setText(help.getTitle());
            helpViewHolder.descTv.setText(help.getDescription());
            helpViewHolder.logo.setImageDrawable(context.getResources().getDrawable(imageList.get(i)));
        }

        @Override
        public int getItemCount() {
            return helpList.size();
        }

        /**
         * Looks up the three row views once per inflated row, using the same ids as
         * CustomAdapter's rows, so binding does not repeat findViewById.
         */
        class HelpViewHolder extends RecyclerView.ViewHolder {

            TextView titleTv;
            TextView descTv;
            ImageView logo;

            public HelpViewHolder(View itemView) {
                super(itemView);
                titleTv = (TextView) itemView.findViewById(R.id.label);
                descTv = (TextView) itemView.findViewById(R.id.label2);
                logo = (ImageView) itemView.findViewById(R.id.logo);

            }
        }
    }
}
