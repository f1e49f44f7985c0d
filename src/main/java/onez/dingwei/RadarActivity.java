package onez.dingwei;

import android.os.Bundle;

import onez.common.Onez;

/**
 * Nearby people: the list of action radar at the current position; rows open ViewUserActivity
 * through their event.
 */
public class RadarActivity extends ListActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set on the intent before super.onCreate, so the extra is already there when ListActivity
		// starts.
		getIntent().putExtra("action", "radar&lat="+Onez.lat+"&lng="+Onez.lng);
		super.onCreate(savedInstanceState);
	}
}
