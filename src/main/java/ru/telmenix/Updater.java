/*
 * Shows an update prompt whose link comes from the "updateurl" fragment argument. The update
 * button opens that link through a view intent and closes the dialog. The close button stores the
 * same link via saveLastUpdateUrl before closing. The class-level onClick does nothing, because
 * each button has its own listener.
 */
package ru.telmenix;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class Updater extends DialogFragment implements View.OnClickListener  {

	mySharedPreferences sPref;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Expects the fragment to be created with an arguments bundle; without one, getArguments()
		// returns null and this line throws.
		final String updateurl = getArguments().getString("updateurl");
		sPref = new mySharedPreferences(getActivity());
		
		View v = inflater.inflate(R.layout.updater, null);
		Button update = (Button) v.findViewById(R.id.update);
		Button closeUpdater = (Button) v.findViewById(R.id.closeUpdater);
		
        // Only touches outside the dialog are blocked from dismissing it, so the user must pick
        // one of the two buttons.
        getDialog().setCanceledOnTouchOutside(false);
        
    	update.setOnClickListener(new View.OnClickListener() {
    		@Override	    
    		public void onClick(View v) {
    		Intent i = new Intent(Intent.ACTION_VIEW);
    		i.setData(Uri.parse(updateurl));
    		startActivity(i);
            Updater.this.dismiss();	
    		}
    	});
    	
    	// Remember the dismissed update url
    	closeUpdater.setOnClickListener(new View.OnClickListener() {
    		@Override	    
    		public void onClick(View v) {    			    			
    			sPref.saveLastUpdateUrl(updateurl);
    			Updater.this.dismiss();
    		}
    	});		
		return v;
	}
	
	/**
	 * Empty body only satisfies the implemented listener interface.
	 */
	@Override
	public void onClick(View v) {
	}
}
