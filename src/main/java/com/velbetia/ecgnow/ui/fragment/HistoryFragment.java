/*
 * onCreateView builds the list, stores this instance in the static history field and, when online,
 * posts the stored PROFILEID to getHistory.php. The reply is parsed into historyList, which
 * HistoryAdapter reads directly, and notifyDataSetChanged redraws it. A tapped row loads its full
 * ECG into the rltHistoryImage overlay, and setBackPressed first hides that overlay, otherwise
 * replaces the screen with HomeFragment.
 */
package com.velbetia.ecgnow.ui.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.velbetia.ecgnow.CommonKeys;
import com.velbetia.ecgnow.MyApplication;
import com.velbetia.ecgnow.R;
import com.velbetia.ecgnow.Utile.ConnectionDetector;
import com.velbetia.ecgnow.Utile.HttpRestClient;
import com.velbetia.ecgnow.Utile.Util;
import com.velbetia.ecgnow.model.HistoryModel;
import com.velbetia.ecgnow.ui.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The ECGs the user has sent, from getHistory.php. A row opens its picture; back closes it.
 */
public class HistoryFragment extends Fragment {

    /**
     * Reassigned in every onCreateView, so it refers to the instance whose view was built last.
     */
    public static HistoryFragment history;
    private ListView lstHistory;
    private RelativeLayout rltHistoryImage;
    private ImageView imgHistoryImage;
    /**
     * Shared by the adapter and the row click listener, so a row position indexes this list in
     * both.
     */
    private ArrayList<HistoryModel> historyList = new ArrayList<>();
    private HistoryAdapter adapter;
    ProgressDialog progressDialog;
    SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        history = this;
        // MainActivity.mainActivity must already be set when this view is built.
        MainActivity.mainActivity.setFragmentTitle(getString(R.string.history));
        MainActivity.mainActivity.setVisibility(false, "");
        sharedPreferences = getActivity().getSharedPreferences(CommonKeys.SHAREDPREF, Context.MODE_PRIVATE);

        lstHistory = (ListView) view.findViewById(R.id.lstHistory);
        rltHistoryImage = (RelativeLayout) view.findViewById(R.id.rltHistoryImage);
        imgHistoryImage = (ImageView) view.findViewById(R.id.imgHistoryImage);
        // The overlay starts hidden; setBackPressed decides what back does from its visibility.
        rltHistoryImage.setVisibility(View.GONE);

        adapter = new HistoryAdapter(getActivity());
        lstHistory.setAdapter(adapter);
        lstHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The full ECG image URL goes into the overlay, with a placeholder until it loads.
                Picasso.get().load(historyList.get(position).getEcgImage())
                        .placeholder(R.drawable.placeholder).into(imgHistoryImage);
                rltHistoryImage.setVisibility(View.VISIBLE);
            }
        });

        if (new ConnectionDetector(getActivity()).isConnectingToInternet()) {
            // With no stored id an empty string is sent as userid.
            getHistory(sharedPreferences.getString(CommonKeys.PROFILEID, ""));
        } else {
            Toast.makeText(getActivity(), "No Internet Connection.", Toast.LENGTH_SHORT).show();
        }
        Util.hideSoftKeyboard(getActivity());
        return view;
    }

    private void getHistory(String userId) {
        RequestParams params = new RequestParams();
        params.put("userid", "" + userId);
        HttpRestClient.post("getHistory.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // Not when this screen is already gone (a recreated activity replaces the restored
                // one at once).
                if (getActivity() == null) return;
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();
                super.onStart();
            }

            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                Log.i("Response", "" + response);
                // Checked in each callback because the reply can come after the fragment is
                // detached, and Toast and the dialog need a live activity.
                if (getActivity() == null) return;
                try {
                    JSONArray jsonArray = new JSONObject("" + response).getJSONArray("data");
                    // Cleared before refilling, so a repeated request replaces the rows instead of
                    // appending.
                    historyList.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        // getString throws on a missing key, which leaves the loop for the catch
                        // before notifyDataSetChanged runs.
                        historyList.add(new HistoryModel(obj.getString("incident_Id"), obj.getString("age"),
                                obj.getString("bp"), obj.getString("hr"), obj.getString("pain_score"),
                                obj.getString("ecg_id"), obj.getString("ecg_image")));
                    }
                    adapter.notifyDataSetChanged();
                    // Example: a reply whose data is [] leaves the list empty, shows no rows and
                    // gives this toast.
                    if (historyList.isEmpty()) {
                        Toast.makeText(getActivity(), "No history found", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Log.d("CCC", "" + content);
                super.onFailure(error, content);
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Null check because onStart returns before creating the dialog when the activity
                // is gone.
                if (progressDialog != null) progressDialog.dismiss();
            }
        });
    }

    /**
     * Back from this screen: closes the open picture, else returns Home under the home tag.
     */
    public void setBackPressed() {
        // The first back closes an open picture; only the next back leaves the screen.
        if (rltHistoryImage.getVisibility() == View.VISIBLE) {
            rltHistoryImage.setVisibility(View.GONE);
        } else {
            // Replaces instead of popping, so Home is built anew and registered under the home
            // tag.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new HomeFragment(), getString(R.string.home)).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen, not only on first creation.
        MyApplication.getInstance().trackScreenView("History screen");
    }

    private class HistoryAdapter extends BaseAdapter {
        private LayoutInflater inflator;

        public HistoryAdapter(Context context) {
            inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return historyList.size();
        }

        @Override
        public Object getItem(int position) {
            return historyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as id, since rows have no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HistoryModel model = historyList.get(position);
            // A recycled row is reused when the ListView offers one; every field below is set
            // again, so a reused row keeps no old text.
            if (convertView == null) {
                convertView = inflator.inflate(R.layout.history_item, null);
            }
            ((TextView) convertView.findViewById(R.id.txtPatientName)).setText(model.getIncidentId());
            ((TextView) convertView.findViewById(R.id.txtAge)).setText("Age: " + model.getAge());
            ((TextView) convertView.findViewById(R.id.txtBp)).setText("BP: " + model.getBp());
            ((TextView) convertView.findViewById(R.id.txtHr)).setText("HR: " + model.getHr());
            ((TextView) convertView.findViewById(R.id.txtPainScore)).setText("Pain score: " + model.getPainScale());
            ((TextView) convertView.findViewById(R.id.txtCode)).setText("Code: " + model.getEcgId());
            // The thumbnail is the same ecg_image URL resized to 100 by 100 pixels, with the
            // placeholder also shown on error; the full image opens on tap.
            Picasso.get().load(model.getEcgImage()).resize(100, 100)
                    .placeholder(R.drawable.placeholder).error(R.drawable.placeholder)
                    .into((ImageView) convertView.findViewById(R.id.imgThumb));
            return convertView;
        }
    }
}
