/*
 * Unit tests for MapActivity's static helpers, with no server: the GetFar distance label,
 * MapSort's ordering and its step value, and GetAddress leaving the text as it is. Distances are
 * measured from Onez.lat and Onez.lng. @After resets both to 0, which the helpers treat as no fix.
 */
package onez.dingwei;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import onez.common.Onez;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {
	static JSONObject at(String lat) throws Exception {
		// Only the latitude varies; the longitude is always "121". At this longitude, 0.001° of
		// latitude is about 111 m.
		return new JSONObject().put("lat", lat).put("lng", "121");
	}

	@After
	public void noFix() {
		Onez.lat = Onez.lng = 0;
	}

	@Test
	public void getFarGivesMetresOrWholeKilometresAndNothingWithoutCoordinates() throws Exception {
		// With the own position still 0,0 there is no fix, so the label is empty.
		assertEquals("", MapActivity.GetFar(at("31.009")));
		Onez.lat = 31;
		Onez.lng = 121;
		// 0.001° gives 111 m, and 0.009° gives 1000 m, still in metres. 0.0095° is about 1056 m,
		// labelled 1 km. 0.0265° is about 2946 m, labelled 2 km, so kilometres are cut down, not
		// rounded.
		assertEquals("<font color=\"#ff0000\">111</font>米 ", MapActivity.GetFar(at("31.001")));
		assertEquals("<font color=\"#ff0000\">1000</font>米 ", MapActivity.GetFar(at("31.009")));
		assertEquals("<font color=\"#ff0000\">1</font>公里 ", MapActivity.GetFar(at("31.0095")));
		assertEquals("<font color=\"#ff0000\">2</font>公里 ", MapActivity.GetFar(at("31.0265")));
		// A latitude of "0" or "" counts as no coordinates, so the label is empty.
		assertEquals("", MapActivity.GetFar(at("0")));
		assertEquals("", MapActivity.GetFar(at("")));
	}

	@Test
	public void mapSortPutsNearestFirstAndThoseWithoutCoordinatesLast() throws Exception {
		Onez.lat = 31;
		Onez.lng = 121;
		JSONArray in = new JSONArray().put(at("31.02").put("n", "x")).put(at("").put("n", "y")).put(at("31.001").put("n", "z")).put(at("0").put("n", "w"));
		JSONArray out = MapActivity.MapSort(in);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < out.length(); i++) b.append(out.getJSONObject(i).getString("n")).append(out.getJSONObject(i).getLong("step")).append(' ');
		// step is the distance in metres, for example 31.02 gives 2223 and 31.001 gives 111.
		// Entries with no coordinates get 99999999, go last, and keep their input order, y before
		// w.
		assertEquals("z111 x2223 y99999999 w99999999 ", b.toString());
		// With the own latitude at 0, every step is 99999999 and the input order is kept.
		Onez.lat = 0;
		out = MapActivity.MapSort(new JSONArray().put(at("31.02").put("n", "x")).put(at("31.001").put("n", "z")));
		assertEquals("x", out.getJSONObject(0).getString("n"));
		assertEquals(99999999, out.getJSONObject(1).getLong("step"));
	}

	@Test
	public void getAddressKeepsTheTextWhenNoAddressIsFound() throws Exception {
		TextView t = new TextView(Onez.context);
		t.setText("定位中");
		MapActivity.GetAddress(t, at("31.001"));
		// Idling the main looper lets any posted address result run before the text is checked.
		shadowOf(Looper.getMainLooper()).idle();
		MapActivity.GetAddress(t, at("31.002"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("定位中", t.getText().toString());
	}
}
