/*
 * Shows a dialog that turns a channel's stored record into candidate stream addresses, probes them
 * off the UI thread and hands one to an external player. onCreateView loads and decodes the record
 * and starts SelectStream. Its doInBackground sends each address through check, which returns rtmp
 * addresses as they are, scrapes youtu.be pages, or probes HTTP addresses and playlists.
 * onPostExecute either plays the first hit (mode 0) or lists the hits for the user (mode 1).
 * Non-rtmp streams go to hs, and the player opens a localhost address; uC carries a probed
 * connection to it, and status makes onResume close the dialog.
 */
package ru.telmenix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public class StartPlayer extends DialogFragment implements View.OnClickListener{
	
	/**
	 * Extra keys that StartIntent sets only when the chosen player is an MX Player package.
	 */
	private static final String EXTRA_DECODE_MODE = "decode_mode";
    private static final String EXTRA_POSITION = "position";
    private static final String EXTRA_TITLE = "title";
	LinearLayout listChannelsLayout, progressLayout;
	TextView listChannelsTitle, progressText;
	ListView listChannels;
	DbRequests db;
	/**
	 * 0 plays the first working stream at once; 1 collects every working stream and lets the user
	 * choose from a list.
	 */
	long mode;
	SelectStream sst;
	/**
	 * link is the record from db.getLink, with link[0] the channel name and link[1] the encoded
	 * address list; links holds the decoded addresses split on "|".
	 */
	String[] link, links, urlsplit;
	/**
	 * Set by checkHttp: a direct-stream connection left open in mode 0, otherwise null;
	 * StartIntent passes it to hs.SocketOpen.
	 */
	HttpURLConnection uC = null;
	Context context;
	public SharedPreferences mSettings;
	/**
	 * Set by StartIntent once a player launch is attempted, so onResume, on return from the
	 * player, closes this dialog.
	 */
	boolean status;
	String packageName = "";
	String protocol = "";
	String linkname = "";
	String ct = "";
	HttpServer hs;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Everything onCreateView and the task need is made here; an AsyncTask can run only once,
		// so each attach gets a fresh SelectStream.
		db = new DbRequests(getActivity());
		sst = new SelectStream();
		context = getActivity();
		mSettings = PreferenceManager.getDefaultSharedPreferences(context);
		status = false;
		hs = new HttpServer();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		mode = args.getLong("mode");
		// The record id comes from the arguments, 0 if absent; mode must also be supplied there.
		link = db.getLink(args.getLong("id", 0));
		linkname = link[0];
		// The address list is packed with base64SoleDecode and joined with "|".
		links = base64SoleDecode(link[1]).split("\\|");
		// Keeps a stray touch from closing the dialog while probing runs.
		this.getDialog().setCanceledOnTouchOutside(false);
		View v = inflater.inflate(R.layout.startplayer, null);
		progressLayout = (LinearLayout) v.findViewById(R.id.progressLayout);
		progressText = (TextView) v.findViewById(R.id.progressText);
		listChannelsTitle = (TextView) v.findViewById(R.id.listChannelsTitle);
		listChannels = (ListView) v.findViewById(R.id.listChannels);
		if (mode == 1){
	    	progressText.setText("Выбор доступных потоков");
	    }
		// Probing runs in the background; the result reaches the views only through onPostExecute.
		sst.execute();
		return v;
	}
	
	@Override
	public void onClick(View v) {
		dismiss();
		// Cancelling makes doInBackground return null at its next isCancelled check, so
		// onPostExecute is skipped.
		if (sst != null) sst.cancel(true);
	}
	
    @Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Back or another cancel also stops the probing task.
		if (sst != null) sst.cancel(true);
	}

	/**
	 * Opens a GET connection with a mobile Safari user agent and 2-second connect and read
	 * timeouts, and follows redirects itself. Any exception is swallowed, so the caller gets null
	 * or a partly set up connection; callers use it inside their own try blocks.
	 */
	public HttpURLConnection UrlConnect(String url){
        HttpURLConnection urlConnection = null;
		String browser = "Mozilla/5.0(iPad; U; CPU iPhone OS 3_2 like Mac OS X; en-us) AppleWebKit/531.21.10 (KHTML, like Gecko) Version/4.0.4 Mobile/7B314 Safari/531.21.10";
		URL urlConn;
        try {
            urlConn = new URL(url);
            urlConnection = (HttpURLConnection) urlConn.openConnection();
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(2000);
    		urlConnection.setReadTimeout(2000);
    		urlConnection.setRequestProperty("User-Agent", browser);
    		urlConnection.setRequestProperty("X-Forwarded-Proto", "http");
    		urlConnection.setRequestProperty("Accept", "*/*");
            //icy
    		urlConnection.setRequestProperty("Icy-MetaData", "1");
    		// redirects are followed by hand
    		String location = urlConnection.getHeaderField("Location");
    		if (location != null) {
    			urlConnection.disconnect();
    			// A relative Location is resolved against the current URL; the redirect is
    			// followed by a recursive call with the same headers.
    			urlConnection = UrlConnect(new URL(urlConn, location).toString());
    		}
        } catch (Exception e) {
        }
        return urlConnection;
	}
	
	private String[] check(String url){
		String[] ss = null;
		// Classification uses the first four characters, lowercased; an address that is neither
		// rtmp, youtu.be nor http(s) yields null.
		String p = url.substring(0, 4).toLowerCase();
		if (p.equals("rtmp")){
			ss = new String[]{url, "rtmp"};
		} else if(url.contains("//youtu.be")){ 
			ss = checkYoutube(url, -1);
		} else if(p.equals("http")){
			ss = checkHttp(url, null);
		}
		return ss;
	}
	
    /**
     * The mode parameter shadows the field; -1 marks the first call on the page address, any other
     * value is a quality index into the playlists found on the second call. Returns {address,
     * "m3u"} or null on any failure.
     */
    private String[] checkYoutube(String inputUrl, int mode){
        HttpURLConnection urlConnection;
        InputStream inputStream;
        String data = "";
        List<String> m3us = new ArrayList<String>();
        String outputUrl;
        byte[] buffer = new byte[1024];
        int n;
        String[] ss = null;
        try {
            urlConnection = UrlConnect(inputUrl);
            inputStream = new BufferedInputStream(urlConnection.getInputStream()); 
            while(true)
            {
                n = inputStream.read(buffer);
                if (n == -1) {
                    break;
                }
                // Each 1024-byte chunk is decoded separately with the platform default charset.
                data += new String(buffer, 0, n);
            }
            urlConnection.disconnect();
            Pattern p = Pattern.compile("(https([^\"]+)m3u8)");
            Matcher m = p.matcher(data);
            while (m.find()) {
            	if (mode == -1){
            		// the number after "?" selects the quality, 3 by default
            		String[] number = inputUrl.split("\\?");
            		if (number.length == 2){
            			mode = Integer.parseInt(number[1]);
            		} else {
            			mode = 3;
            		}
            		// Only the first match is followed: it is URL-decoded, its backslashes are
            		// removed, and that address is fetched again with the chosen index.
            		return  checkYoutube(URLDecoder.decode(m.group(0)).replace("\\", ""), mode);
            	} else {
            		m3us.add(m.group(0));
            	}
            }
            // Indexes past the end or below 3 fall back to the last playlist. With 4 matches, "?5"
            // gives index 3 and "?4" gives 3; with 8 matches "?4" picks m3us[4]. With no match the
            // index becomes -1 and get throws, giving null.
            if (mode > (m3us.size() - 1) || mode < 3){
            	mode = m3us.size() - 1;
            }
            outputUrl = m3us.get(mode);
        	ss = new String[]{outputUrl, "m3u"};
        } catch ( Exception e ) { }
        return ss;
    }

	/**
	 * firstUrl is the playlist that led here, or null on the first call. Only a 200 response is
	 * accepted.
	 */
	private String[] checkHttp(String inputUrl, String firstUrl){
		String outputUrl;
        InputStream inputStream;
        BufferedReader data;
        String line;
        HttpURLConnection urlConnection = null;
        int i;
        try {
        	i = 0;
        	urlConnection = UrlConnect(inputUrl);
            int code = urlConnection.getResponseCode();
            if (code != 200) {
                urlConnection.disconnect();
                return null;
            }
			inputStream = new BufferedInputStream(urlConnection.getInputStream(), 1024);
			data = new BufferedReader(new InputStreamReader(inputStream));
            // The first line decides between playlist and direct stream; an empty body gives a
            // null line, which throws and is caught as null.
            line = data.readLine().toLowerCase();
            if (line.substring(0, 7).equals("#extm3u")){
                // Each playlist level overwrites firstUrl, so the result names the last playlist
                // reached.
                firstUrl = inputUrl;
                // only the first 30 lines of the playlist are searched for a stream address
                while ((line = data.readLine()) != null) {
                	i++;
                    if (i <= 30){
                        if (line.length() == 0) continue;
                        if (line.substring(0, 1).equals("#")) continue;
    					if (line.substring(0, 4).toLowerCase().equals("http")){
    						inputUrl = line;
    					} else {
    						Pattern p2 = Pattern.compile("(http([^\"]+)/)");
    						Matcher m2 = p2.matcher(inputUrl);
    						if (m2.find()) {
    							inputUrl = m2.group(0)+line;
    						}
    					}
    					urlConnection.disconnect();
    					return checkHttp(inputUrl, firstUrl);
    				} else
    					break;
    			}
    		}
			// For a direct stream line is still the first line; after a playlist loop it is the
			// 31st line.
			if (line.length() > 5 && !line.contains("html")){
                String type;
                outputUrl = inputUrl;
                // Reached through a playlist: the playlist address itself is returned as "m3u" and
                // nothing stays open.
                if (firstUrl != null){
                    type = "m3u";
                    outputUrl = firstUrl;
                    uC = null;
                    urlConnection.disconnect();
				} else {
					// Mode 0 stops after its first hit, so the connection kept here in the shared
					// uC is the one for the stream that will play; in mode 1 many candidates are
					// found and none is kept.
					if (mode == 0){
                		uC = urlConnection;
					} else {
						uC = null;
						urlConnection.disconnect();
					}
					type = "stream";
				}
            	String[] ss = new String[]{outputUrl, type};
            	return ss;
			}
        } catch (Exception e) {
            if (urlConnection != null) urlConnection.disconnect();
            return null;
        }
        urlConnection.disconnect();
        return null;
	}
	
	private String getTemplate(String url){
		String template = url;
		Pattern p = Pattern.compile("(([0-9]+)\\.([0-9]+))");
		Matcher m = p.matcher(url);
		if (m.find()) {
			template = m.group(0);
		}
		return template;
	}
	
	private String getProtocol(String url){
		// Throws for addresses shorter than four characters.
		return url.substring(0, 4).toLowerCase();
	}
	
	/**
	 * Builds a path name from the lowercased input: Russian letters map to Latin, a space to "_",
	 * "+" to "_plus_", "×" to "x", soft and hard signs are dropped, digits and Latin letters are
	 * kept, everything else is dropped. "Первый канал HD" becomes "pervyi_kanal_hd".
	 */
	public static String cyr2lat(String input) {
	    char[] ch = input.toLowerCase().toCharArray();
	    String lat_name = "";
	    String shablon = "0123456789qwertyuiopasdfghjklzxcvbnm";
	    for (int i = 0; i < ch.length; i++) {
	    		switch (ch[i]) {
	    		    case 'а':
	    		      lat_name = (lat_name + "a");
	    		      break;
	    		    case 'б':
	    		      lat_name = (lat_name + "b");
	    		      break;
	    		    case 'в':
	    		      lat_name = (lat_name + "v");
	    		      break;
	    		    case 'г':
	    		      lat_name = (lat_name + "g");
	    		      break;
	    		    case 'д':
	    		      lat_name = (lat_name + "d");
	    		      break;
	    		    case 'е':
	    		      lat_name = (lat_name + "e");
	    		      break;
	    		    case 'ё':
	    		      lat_name = (lat_name + "jo");
	    		      break;
	    		    case 'ж':
	    		      lat_name = (lat_name + "zh");
	    		      break;
	    		    case 'з':
	    		      lat_name = (lat_name + "z");
	    		      break;
	    		    case 'и':
	    		      lat_name = (lat_name + "i");
	    		      break;
	    		    case 'й':
	    		      lat_name = (lat_name + "i");
	    		      break;
	    		    case 'к':
	    		      lat_name = (lat_name + "k");
	    		      break;
	    		    case 'л':
	    		      lat_name = (lat_name + "l");
	    		      break;
	    		    case 'м':
	    		      lat_name = (lat_name + "m");
	    		      break;
	    		    case 'н':
	    		      lat_name = (lat_name + "n");
	    		      break;
	    		    case 'о':
	    		      lat_name = (lat_name + "o");
	    		      break;
	    		    case 'п':
	    		      lat_name = (lat_name + "p");
	    		      break;
	    		    case 'р':
	    		      lat_name = (lat_name + "r");
	    		      break;
	    		    case 'с':
	    		      lat_name = (lat_name + "s");
	    		      break;
	    		    case 'т':
	    		      lat_name = (lat_name + "t");
	    		      break;
	    		    case 'у':
	    		      lat_name = (lat_name + "u");
	    		      break;
	    		    case 'ф':
	    		      lat_name = (lat_name + "f");
	    		      break;
	    		    case 'х':
	    		      lat_name = (lat_name + "h");
	    		      break;
	    		    case 'ц':
	    		      lat_name = (lat_name + "c");
	    		      break;
	    		    case 'ч':
	    		      lat_name = (lat_name + "ch");
	    		      break;
	    		    case 'ш':
	    		      lat_name = (lat_name + "sh");
	    		      break;
	    		    case 'щ':
	    		      lat_name = (lat_name + "sch");
	    		      break;
	    		    case 'ь':
	    		      break;
	    		    case 'ы':
	    		      lat_name = (lat_name + "y");
	    		      break;
	    		    case 'ъ':
	    		      break;
	    		    case 'э':
	    		      lat_name = (lat_name + "ye");
	    		      break;
	    		    case 'ю':
	    		      lat_name = (lat_name + "yu");
	    		      break;
	    		    case 'я':
	    		      lat_name = (lat_name + "ya");
	    		      break;
	    		    case ' ':
	    		      lat_name = (lat_name + "_");
	    		      break;
	    		    case '+':
	    		      lat_name = (lat_name + "_plus_");
	    		      break;
	    		    case '×':
	    		      lat_name = (lat_name + "x");
	    		      break;
	    		    default:
	    		      String chs = String.valueOf(ch[i]);
	    		      if (shablon.contains(chs)) lat_name = (lat_name + String.valueOf(ch[i]));
	    		      break; 
	    		}
	    }
	    return lat_name;
	}
	
	class SelectStream extends AsyncTask<Void, String, Map<String, String>> {
		@Override
		protected Map<String, String> doInBackground(Void... params) {
			int j = links.length;
			Map<String, String> url = new HashMap<>();
			ArrayList <String> templates = new ArrayList <String>();
			String dataLink;
			String template;
			String[] output;
			for (int i = 0; i < j; i++) {
				if (isCancelled()){
					return null;
				}
				dataLink = links[i];
				template = getTemplate(dataLink);
				if ((templates.indexOf(template) != -1)) continue;
				output = check(dataLink);
				if (output != null){
					url.put(output[0], output[1]);
					templates.add(template);
					if (mode == 0) break;
				}
			}
			if (isCancelled()){
				return null;
			}
			return url;
		}
		
		@Override
        protected void onPostExecute(final Map<String, String> url) {
			// An empty map means no address worked: a toast is shown and the dialog closes.
			if (url.size() == 0){
				Toast.makeText(context, "Нет доступных потоков", Toast.LENGTH_LONG).show();
				getDialog().dismiss();
			} else {
		        // Keys follow HashMap iteration order, not the order of links, so list positions
		        // need not match stored order.
		        final String[] keys = new String[url.size()];
		        int index = 0;
		        for(String urls: url.keySet()){
		        	keys[index] = urls;
		            index++;
		        }
		        if (mode == 0){
	            	StartIntent(keys[0], url.get(keys[0]));
		        }
		        if (mode == 1){
					listChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			        	@Override
			        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			        		// The list rows are built in the same order as keys, so a row's
			        		// position indexes keys directly.
			        		StartIntent(keys[position], url.get(keys[position]));
			        	}
					});
		        	progressLayout.setVisibility(LinearLayout.GONE);
		        	listChannelsTitle.setVisibility(TextView.VISIBLE);
		        	listChannelsTitle.setText("Потоки телеканала «"+linkname+"»");
		            String[] sd = new String[url.size()];
		            for (int i = 0; i < url.size(); i++){
		            	sd[i] = "Поток телеканала № "+Integer.toString(i+1);
		            }
		    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item, R.id.text1, sd);
		    		listChannels.setAdapter(adapter);
		    		listChannels.setSelection(0);
		        }
			}
		}
	}
	
	/**
	 * Picks the player from preferences ("ask" by default): rtmp has its own setting; other
	 * streams use the HD setting when the name contains "HD" but not "(SD)", else the SD one. The
	 * return value is always true.
	 */
	private boolean StartIntent(String url, String type){
		packageName = "";
		protocol = getProtocol(url);
		boolean sw = false;
		status = true;
		progressText.setText("Запуск плеера");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (type.equals("rtmp")){
        	packageName = mSettings.getString("listPlayersRtmp", "ask");
        	intent.setData(Uri.parse(url));
		} else {
			if ((linkname).contains("HD") && !(linkname).contains("(SD)"))
				packageName = mSettings.getString("listPlayersHd", "ask");
			else
				packageName = mSettings.getString("listPlayersSd", "ask");
	        // Non-rtmp streams are served through hs, and the player is pointed at localhost:6969
	        // with an HLS MIME type and the transliterated channel name as path.
	        hs.SocketOpen(type, uC, url);
	        intent.setDataAndType(Uri.parse("http://localhost:6969/"+cyr2lat(linkname)+".stream"), "application/vnd.apple.mpegurl");
		}
        // ".SW" suffix selects MX Player's software decoder
        if (packageName.contains("com.mxtech.videoplayer") && packageName.contains(".SW")){
        	packageName = packageName.replace(".SW", "");
        	sw = true;
        }
		final PackageManager pm = context.getPackageManager();
        try {
            // An uninstalled package, and the value "ask" itself, throws here and so falls back to
            // asking the system.
            pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e){
        	packageName = "ask";
        }
        if (!packageName.equals("ask")){
            if (packageName.contains("com.mxtech.videoplayer")){
            	if (sw) intent.putExtra(EXTRA_DECODE_MODE, (byte) 2);
                intent.putExtra(EXTRA_POSITION, 0);
                intent.putExtra(EXTRA_TITLE, linkname);
            }
    		intent.setPackage(packageName);
    		context.startActivity(intent);
        } else {
            // With no player fixed, any app that handles the intent is used; if none does, the
            // dialog closes with a toast.
            if (intent.resolveActivity(pm) != null){
            	context.startActivity(intent);
            } else {
            	getDialog().dismiss();
                Toast.makeText(context, "Нет подходящих приложений для воспроизведения", Toast.LENGTH_LONG).show();
            }
        }
        return true;
	}
	
    @Override
    public void onResume() {
        super.onResume();
        if (status) getDialog().dismiss();
	}
    
    @Override
    public void onDestroy() {
		super.onDestroy();
        // Closes the local server when the fragment goes away, after playback has been handed off.
        hs.SocketClose();
	}
    
	/**
	 * Decodes Base64, swaps each of the 24 symbols in "in" for the letter at the same index in
	 * "to", in array order, then decodes Base64 again.
	 */
	private String base64SoleDecode(String str){
		String[] in = {"!", "@", "#", "$", "'", "^", "&", "*", "(", ")", "-", "_", "~", ".", ",", "<", ">", ":", "\"", ";", "[", "]", "{", "}"};
		String[] to = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};
		String decoded = new String(Base64.decode(str, Base64.DEFAULT));
		for (int i=0; i<24; i++) {
			decoded = decoded.replace(in[i], to[i]);
	    }
	    return new String(Base64.decode(decoded, Base64.DEFAULT));
	}
}
