/*
 * Shows a Baidu map of records fetched from the server for the action passed in the launching
 * intent. Records appear as single or merged markers, or as a polyline route when the reply asks
 * for one. onCreate checks the intent and wires the header buttons, then init sets the map
 * listeners; the map-loaded callback picks userid and the starting view before the first
 * loadData(0). Each loadData reads the JSON reply, stores server settings such as movetip and
 * clickEvent, and redraws every overlay. An "autoupdate" flag in a reply starts the 5-second
 * runnable; the static helpers GetFar, MapSort and GetAddress work on single JSON items against
 * the position held in Onez.
 */
package onez.dingwei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import onez.api.Gps;
import onez.common.Onez;
import onez.common.RemoteData;
import onez.widget.OnezPage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends Activity {
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    private Button mapbtn;
    /**
     * Text from the latest reply's "movetip", shown as a toast when tracking is switched on; it
     * stays empty until a reply arrives.
     */
    private String movetip = "";
	/**
	 * When true, each redraw animates the map to the reply's top-level lat and lng; the header
	 * button toggles it.
	 */
	private boolean autoMove = false;
	/**
	 * Required intent extra, sent as the action parameter on every request.
	 */
	private String action = "";
	private String btnname = "";
	/**
	 * Event name from the reply, run through OnezPage.Event on a marker click; while it is empty,
	 * marker clicks do nothing extra.
	 */
	private String clickEvent = "";
	private LayoutInflater inflater;
    private ViewGroup main;
    private Intent intent;
    /**
     * Request page number: loadData(0) resets it to 1 and loadData(1) advances it.
     */
    private int page = 1;
    private static GeoCoder mSearch = null;
    /**
     * Gates both the polling runnable's reload and the redraw of overlays; it is false while the
     * activity is paused or destroyed.
     */
    public boolean timer_running = true;
    Handler handler = new Handler();
    private TextView titleText;
    
    /**
     * Reschedules itself every 5000 ms even while timer_running is false, so polling only pauses
     * and resumes without being posted again; onResume sets the flag back and the loop picks up on
     * its next tick. onDestroy removes it.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(timer_running==true){
               loadData(0);
            }
            try {
				handler.postDelayed(this, 5000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题栏
        inflater = getLayoutInflater();
        main = (ViewGroup) inflater.inflate(R.layout.page_map, null); // 最外层根布局
        setContentView(main);
        titleText = (TextView)findViewById(R.id.Ti);
        titleText.setText("正在初始化地图");
        
        // finish() only schedules closing, so onCreate returns after it.
        intent = getIntent();
        if(intent==null){
        	finish();
        	return;
        }
        action = intent.getStringExtra("action");
        if(action==null){
        	finish();
        	return;
        }
        
        Button backbtn = (Button)findViewById(R.id.headerLeft);
        backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
       
        mapbtn = (Button)findViewById(R.id.headerRight);
        mapbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the flag and the label change here; the map moves on the next redraw after
				// a reply, not at once.
				autoMove = !autoMove;
				if(autoMove){
					mapbtn.setText("取消跟踪");
					Toast.makeText(MapActivity.this, movetip, Toast.LENGTH_LONG).show();
				}else{
					mapbtn.setText("跟踪");
				}
			}
		});
        mapbtn.setVisibility(View.VISIBLE);
        mapbtn.setText("跟踪");
        // init runs last, after the intent checks, so no map listeners are set on an activity that
        // is already finishing.
        init();
    }
    protected boolean full = false;
    protected void init(){
    	mMapView = (MapView) findViewById(R.id.gps80);
    	mBaiduMap = mMapView.getMap();
		// 关闭定位图层
    	mBaiduMap.setMyLocationEnabled(false);
    	mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			@Override
			public void onMapStatusChangeStart(MapStatus mapStatus) {}
			@Override
			public void onMapStatusChangeFinish(MapStatus status) {
				// A finished pan or zoom is only logged.
				Onez.Log(status.toString());
			} 
			@Override  
			public void onMapStatusChange(MapStatus mapStatus) {}  
        });
    	
    	mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback(){
			@Override
			public void onMapLoaded() {
				// userid is assigned here, before this callback's loadData(0), so the first
				// request already carries it.
				Intent intent = getIntent();
				MapStatus mMapStatus;
				if(intent!=null){
					userid = intent.getStringExtra("userid");
					// A missing or empty userid falls back to Onez.uid with the wider zoom 14; an
					// explicit userid zooms in to 17.
					if(userid==null||userid.equals("")){
						userid = Onez.uid;
						mMapStatus = new MapStatus.Builder()
		                .zoom(14) //设置地图缩放级别
		                .build();
					}else{
						mMapStatus = new MapStatus.Builder()
		                .zoom(17) //设置地图缩放级别
		                .build();
					}
					mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(mMapStatus)); 
					String lng = intent.getStringExtra("lng");
					String lat = intent.getStringExtra("lat");
					// Both the lat and lng extras are needed to recenter; if either is missing the
					// map keeps its default centre at the chosen zoom.
					if(lat!=null&&lng!=null){
						final LatLng point = new LatLng(Onez.str2double(lat), Onez.str2double(lng));
						mMapStatus = new MapStatus.Builder().target(point).build();
						mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(mMapStatus));
					}
				}
				loadData(0);
			}
    	});
    	
    	mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            public boolean onMarkerClick(Marker marker) {
            	marker.getExtraInfo();
            	// clickEvent is fixed per reply, so every marker fires the same event; returning
            	// false leaves the map's own marker handling in place.
            	if(!clickEvent.equals("")){
            		OnezPage.Event(MapActivity.this, clickEvent);
            	}
            	return false;
            }
        });
    }
    
    protected void onDestroy() {
    	// Clearing the flag and removing the runnable first means no queued tick starts another
    	// request once teardown begins.
    	timer_running = false;
    	handler.removeCallbacks(runnable);
        if (mMapView != null) {
        	mMapView.onDestroy();
        }
        // mSearch is static and shared with GetAddress, so destroying it here cancels the last
        // lookup still pending; the next GetAddress makes a new one.
        if(mSearch!=null){
        	mSearch.destroy();
        	mSearch = null;
        }
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
    	// Setting the flag lets the still-scheduled runnable resume reloads on its next tick; it
    	// does not start a load by itself.
    	timer_running = true;
        if (mMapView != null) {
        	mMapView.onResume();
        }
        super.onResume();
    }
    
    @Override
    protected void onPause() {
    	timer_running = false;
        if (mMapView != null) {
        	mMapView.onPause();
        }
        super.onPause();
    }
    
    /**
     * Returns an HTML distance label from the current Onez position to the item. It is "" when the
     * current lat or lng is 0, or when the item's lat or lng is empty or "0". Over 1000 m it is
     * cut to whole kilometres by two integer divisions: 2345 m gives 2345/100 = 23, then 23/10 =
     * 2, so "2公里"; 1000 m itself stays "1000米".
     */
    public static String GetFar(JSONObject item){
    	String result = "";
    	String flat = Onez.getStr(item,"lat");
    	String flng = Onez.getStr(item,"lng");
    	if(Onez.lat!=0 && Onez.lng!=0 && !flat.equals("") && !flat.equals("0") && !flng.equals("") && !flng.equals("0")){
    		LatLng start = new LatLng(Onez.lat,Onez.lng);
        	LatLng end = new LatLng(Onez.str2double(Onez.getStr(item,"lat")),Onez.str2double(Onez.getStr(item,"lng")));
        	double far = DistanceUtil.getDistance(start, end);
        	long fa = (long)far;
        	if(fa>1000){
        		fa = fa/100;
        		long km = fa/10;
            	result = "<font color=\"#ff0000\">"+km+"</font>"+"公里 ";
        	}else{
            	result = "<font color=\"#ff0000\">"+fa+"</font>"+"米 ";
        	}
    	}
    	return result;
    }
    /**
     * Builds a new array ordered by Onez.SortComparator after writing each item's distance in
     * metres under "step". Items without usable coordinates, or with no current position, get
     * 99999999. The input objects themselves gain the "step" field. If reading an item throws
     * JSONException the result stays empty, because it is filled only after sorting.
     */
    public static JSONArray MapSort(JSONArray data){
    	JSONArray result = new JSONArray();
    	try{
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for(int i=0;i<data.length();i++){
                JSONObject item = data.getJSONObject(i);
                String flat = Onez.getStr(item,"lat");
                String flng = Onez.getStr(item,"lng");
            	if(Onez.lat!=0 && Onez.lng!=0 && !flat.equals("") && !flat.equals("0") && !flng.equals("") && !flng.equals("0")){
                	LatLng start = new LatLng(Onez.lat,Onez.lng);
                	LatLng end = new LatLng(Onez.str2double(flat),Onez.str2double(flng));
                	long far = (long)DistanceUtil.getDistance(start, end);
                	item.put("step", far);
                	rows.add(item);
            	}else{
                	item.put("step", 99999999);
                	rows.add(item);
            	}
            }
            Comparator comp = new Onez.SortComparator();
            Collections.sort(rows,comp);
            for(int i=0;i<rows.size();i++){
                result.put(rows.get(i));
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    	return result;
    }
    /**
     * Reverse geocodes the item's point and writes the address into txt. Each call has its own
     * geocoder and listener, destroyed after its reply, so a second call before the first reply
     * writes into its own txt; mSearch holds the latest for onDestroy.
     */
    public static void GetAddress(final TextView txt,JSONObject item){
    	LatLng end = new LatLng(Onez.str2double(Onez.getStr(item,"lat")),Onez.str2double(Onez.getStr(item,"lng")));
    	final GeoCoder search = GeoCoder.newInstance();
    	mSearch = search;
    		OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
                public void onGetGeoCodeResult(GeoCodeResult result) {
                    if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    }
                }
                public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                    if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    }else{
                    	if(txt!=null){
                    		// The address goes through Html.fromHtml, so any markup in it is
                    		// rendered rather than shown.
                    		txt.setText(Html.fromHtml(result.getAddress()));
                    	}
                    }
                    search.destroy();
                    // mSearch is cleared only if no newer lookup has replaced it, so onDestroy
                    // does not destroy this already destroyed geocoder again.
                    if(mSearch==search) mSearch = null;
                }
            };
    		search.setOnGetGeoCodeResultListener(listener);
        search.reverseGeoCode(new ReverseGeoCodeOption().location(end));
    }
    
    private String userid = "";
    private boolean isfirst = true;
    /**
     * A page0 of 0 restarts GPS through Gps.start and goes back to page 1, and 1 moves to the next
     * page; any other value asks for the current page again. The reply Handler is created on the
     * calling thread's looper, and each caller here runs on the main thread, so the reply code can
     * touch views directly.
     */
    private void loadData(int page0){
    	if(page0 == 0){
    		Gps.start(MapActivity.this,null,false);
    		page = 1;
    	}else if(page0 == 1){
    		page++;
    	}
        RemoteData remote = new RemoteData();
        // The random r value makes each request URL differ.
        Onez.Log(Onez.homepage+"/onez.php?comid="+Onez.comid+"&action="+action+"&userid="+userid+"&lng="+Onez.lng+"&lat="+Onez.lat+"&page="+page+"&udid="+Onez.udid+"&r="+Math.random());
        remote.load(Onez.homepage+"/onez.php?comid="+Onez.comid+"&action="+action+"&userid="+userid+"&lng="+Onez.lng+"&lat="+Onez.lat+"&page="+page+"&udid="+Onez.udid+"&r="+Math.random(), new Handler(){
            @SuppressWarnings("deprecation")
			@Override
            public void handleMessage(Message msg) {
                // what 2 is treated as a loaded body in the "data" byte array and 3 as a failed
                // connection; other codes are ignored.
                if(msg.what==2){
                    try {
                        // new String(bytes) decodes with the platform default charset.
                        JSONObject json = new JSONObject(new String(msg.getData().getByteArray("data")));
                		movetip = Onez.getStr(json,"movetip");
                		if(json.has("clickEvent")){
                			clickEvent = Onez.getStr(json,"clickEvent");
                		}
                		if(json.has("title")){
                			titleText.setText(Onez.getStr(json,"title"));
                		}
                		if(json.has("btnname")){
                			btnname = Onez.getStr(json,"btnname");
                		}
                		if(json.has("nomapbtn")){
                			mapbtn.setVisibility(View.GONE);
                		}
                		// isfirst lets only the first reply with "autoupdate" start the polling
                		// runnable, so later replies cannot queue a second copy.
                		if(isfirst&&json.has("autoupdate")){
                			isfirst = false;
                			handler.postDelayed(runnable, 5000);
                		}
                        if(json.has("record")){
                            JSONArray arr = json.getJSONArray("record");
                            // While paused, a reply still updates the title and settings but
                            // leaves the overlays as they are.
                            if(mBaiduMap!=null&&timer_running==true){
                            	// clear removes every marker and the polyline, so each reply
                            	// redraws from scratch.
                            	mBaiduMap.clear();
                            	JSONObject obj;
                            	String uid;
                            	String uids;
                            	View convertView;
                            	ImageView pic;
                            	JSONObject obj2;
                            	double far;
                            	String uKey; 
                            	String uKey2; 
                            	String txt_subject;
                            	TextView subject;
                            	LatLng point;
                        		MapStatus mMapStatus;
                        		String userids = "";
                        		List <LatLng> points = new ArrayList<LatLng>();
                        		for(int i=0;i<arr.length();i++){
                        			obj = arr.getJSONObject(i);
                            		point = new LatLng(Onez.str2double(Onez.getStr(obj,"lat")),Onez.str2double(Onez.getStr(obj,"lng")));
                            		uid = Onez.getStr(obj,"userid");
                            		uids = uid;
                            		uKey = ","+uid+",";
                            		
                            		// In route mode ("luxian" present) every record becomes a
                            		// polyline point in its original order, and no markers are
                            		// merged.
                            		if(json.has("luxian")){
                                		points.add(point);
                            		}else{
                                		// Outside route mode, a record whose userid was already
                                		// merged into an earlier marker is skipped. Skipping goes
                                		// by userid, so any later record with that userid is
                                		// skipped even if it lies far away.
                                		if(userids.indexOf(uKey) != -1){
                                			continue;
                                		}
                            		}
                            		txt_subject = Onez.getStr(obj,"subject");
                            		// Later records closer than 50 m join this record's marker.
                            		// Their subjects are appended line by line and their userids
                            		// are added to uids for the bundle and to userids for
                            		// skipping. Example: A, then B 20 m from A, then C 80 m from A
                            		// gives one marker for A showing both subjects with uids
                            		// "a,b"; B is skipped and C is checked on its own turn.
                            		for(int j=(i+1);j<arr.length();j++){
                            			obj2 = arr.getJSONObject(j);
                            	    	LatLng point2 = new LatLng(Onez.str2double(Onez.getStr(obj2,"lat")),Onez.str2double(Onez.getStr(obj2,"lng")));
                                		uid = Onez.getStr(obj2,"userid");
                                		uKey2 = ","+uid+",";
                            	    	far = DistanceUtil.getDistance(point, point2);
                            	    	if((long)far<50 && !json.has("luxian")){
                            	    		userids += uKey2;
                            	    		uids += ","+uid;
                                    		txt_subject += "\n"+Onez.getStr(obj2,"subject");
                            	    	}
                            		}
                            		// Each marker icon is the item_mapuser layout rendered to a
                            		// bitmap by Onez.getViewBitmap; records whose "online" is not
                            		// "1" get the ejc2 background.
                            		convertView = (ViewGroup) inflater.inflate(R.layout.item_mapuser, null);
                            		subject = (TextView)convertView.findViewById(R.id.subject);
                            		subject.setText(txt_subject);
                        			if(!Onez.getStr(obj,"online").equals("1")){
                        				subject.setBackgroundResource(R.drawable.ejc2);
                        			}
                                    pic = (ImageView)convertView.findViewById(R.id.icon);
                                    String avatar = Onez.getStr(obj,"icon");
                                    if(!avatar.equals("")){
                                		Onez.SetImageUrl(pic, avatar, 0,0);
                                    }
                        			BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(Onez.getViewBitmap(convertView));
                        			OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);
                        			Marker marker = (Marker)mBaiduMap.addOverlay(option);
                        			Bundle bundle = new Bundle();
                        			bundle.putString("fid", Onez.getStr(obj,"fid"));
                        			bundle.putString("userid", uids);
                        			// The bundle carries fid and the comma-joined userids of all
                        			// records merged into this marker.
                        			marker.setExtraInfo(bundle);
                        		}
                        		
                        		if(json.has("luxian")){
                        		     // Drawn after all the markers, from the points collected in
                        		     // record order.
                        		     OverlayOptions ooPolyline = new PolylineOptions().width(5).color(0xAA0000FF).points(points);
                        		     mBaiduMap.addOverlay(ooPolyline);
                        		}
                        		if(autoMove){
                        			// The target is the reply's top-level lat and lng, not a
                        			// record's, so tracking follows whatever position the server
                        			// sends there.
                        			final LatLng point2 = new LatLng(Onez.str2double(Onez.getStr(json,"lat")),Onez.str2double(Onez.getStr(json,"lng")));
                        			mMapStatus = new MapStatus.Builder().target(point2).build();
                        			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(mMapStatus));
                        		}
                            }
                        }
                    } catch (JSONException e) {
                        // A failure partway through drawing leaves the map cleared, with only the
                        // markers added before it.
                        Onez.ShowError(e.getMessage());
                    }
                }else if(msg.what==3){
                	Toast.makeText(MapActivity.this, "网络连接失败,请稍候重试!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
