/*
 * Downloads a list of ads in the background and shows one, picked at random, in a banner inside a
 * given view. Tapping the banner opens that ad's link, and tapping the "all" image opens a dialog
 * listing every ad. The constructor wires both clicks and starts the task. doInBackground fills
 * the shared SparseArray with one entry per downloaded line, and onPostExecute, on the main
 * thread, draws the banner from it. Each ad is a pipe-separated line: field 0 is an icon URL,
 * field 1 a link and field 2 the text.
 */
package ru.telmenix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Random;

public class AdLoader extends AsyncTask<Void, Void, Void> {
    private Context context;
    /**
     * Ads keyed by line number from 0 with no gaps, so key i is also the i-th ad. Each value holds
     * the fields of one line.
     */
    private SparseArray<String[]> array = new SparseArray<>();
    private LinearLayout advLayout;
    private DialogFragment allAdvertisingDialog;
    private ImageView advIcon;
    private ImageView advall;
    private TextView adv;
    /**
     * Index of the ad shown in the banner, set in onPostExecute. The banner click opens the link
     * of this same entry.
     */
    int pos;

    /**
     * The view must contain advLayout, advIcon, advall and adv. The context must be a
     * MainActivity, because the "all" click casts it to reach the fragment manager.
     */
    AdLoader(Context c, View v) {
        context = c;
        advLayout = (LinearLayout) v.findViewById(R.id.advLayout);
        advIcon = (ImageView) v.findViewById(R.id.advIcon);
        advall = (ImageView) v.findViewById(R.id.advall);
        adv = (TextView) v.findViewById(R.id.adv);

        advLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startIntent(pos);
            }
        });
        advall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without loaded ads the tap does nothing, so an empty dialog is never shown.
                if(array.size() > 0){
                    allAdvertisingDialog = new allAdvertising();
                    // the ads go with the dialog, so that a restored dialog shows them again
                    Bundle args = new Bundle();
                    for (int i = 0; i < array.size(); i++) args.putStringArray(String.valueOf(i), array.get(i));
                    allAdvertisingDialog.setArguments(args);
                    allAdvertisingDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogAds);
                    allAdvertisingDialog.show(((MainActivity) context).getSupportFragmentManager(), "dlg");
                }
            }
        });

        // Starts the download; a new instance's array is still empty at this point.
        if (array.size() == 0) execute();

    }

    @Override
    protected Void doInBackground(Void... params) {

            // A failure while connecting or reading is only printed, and any lines read before it
            // stay in the array. With no lines read, onPostExecute changes nothing.
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL("http://app-host.example/adv/ads.txt");
                urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.setRequestMethod("GET");
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String inputLine;
                int i = 0;
                while ((inputLine = reader.readLine()) != null){
                // split takes a regex, so the pipe is escaped; "a|b|c" gives ["a","b","c"].
                String sLine[] = inputLine.split("\\|");
                array.put(i, sLine);
                i++;
                }
                reader.close();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs in finally, so the connection is released after a failure too.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

        if(array.size() > 0){
            Random rand = new Random();
            // nextInt(size) yields 0 to size-1, for example 0, 1 or 2 for three ads. That is
            // always a present key, because keys run from 0 without gaps.
            pos = rand.nextInt(array.size());
            // If the icon cannot be loaded, the noicon drawable is shown instead.
            Picasso.with(context).load(array.get(pos)[0]).error(R.drawable.noicon).into(advIcon);
            adv.setText(array.get(pos)[2]);
            advLayout.setVisibility(View.VISIBLE);
        }
    }

    private void startIntent(int position){
        // Field 1 is parsed as the URI for ACTION_VIEW. Before any ad is loaded, the call is
        // skipped.
        if(array.size() > 0)context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(array.get(position)[1])));
    }
    /**
     * Dialog allAdvertising
     */
    @SuppressLint("InflateParams")
    public static class allAdvertising extends DialogFragment implements View.OnClickListener {
        /**
         * The dialog's own copy of the ads, rebuilt from its arguments in onCreateView.
         */
        private SparseArray<String[]> array = new SparseArray<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The keys "0" to size-1 match those written by the click handler, so this loop
            // restores the ads in their original order.
            for (int i = 0; i < getArguments().size(); i++) array.put(i, getArguments().getStringArray(String.valueOf(i)));

            View v = inflater.inflate(R.layout.all_advertising , null);
            ImageButton iB = (ImageButton) v.findViewById(R.id.closeAds);
            ListView listAds = (ListView) v.findViewById(R.id.listAds);
            adsAdapter adapter = new adsAdapter(getActivity());
            listAds.setAdapter(adapter);
            // Touching outside keeps the dialog open; the close button's dismiss closes it.
            getDialog().setCanceledOnTouchOutside(false);

            iB.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });
            listAds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Uses the tapped row's position as the key, which works because the rows and
                    // the keys are both numbered from 0.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(array.get(position)[1])));
                }
            });
            return v;
        }
        private class adsAdapter extends ArrayAdapter<String> {
            public adsAdapter(Context context) {
                // The backing array holds only nulls. It just gives the adapter a count equal to
                // the number of ads, while getView reads the real fields from array by position.
                super(context, R.layout.all_advertising_item, new String[array.size()]);
            }

            /**
             * Inflates a new row on every call instead of reusing convertView.
             */
            @SuppressLint("ViewHolder")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String[] param = array.get(position);
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.all_advertising_item, parent , false);
                Picasso.with(getContext()).load(param[0]).error(R.drawable.noicon).into((ImageView) view.findViewById(R.id.adsIcon));
                TextView adsDesc = (TextView) view.findViewById(R.id.adsDesc);
                adsDesc.setText(param[2]);
                return view;
            }
        }
        /**
         * Empty; clicks are handled by the listeners set in onCreateView.
         */
        @Override
        public void onClick(View v) {}
    }
}
