/*
 * Shows one location on a map. It reads lat, lng and address extras from the launching intent,
 * centers the camera there, and marks the spot with an avatar icon plus a text label of the
 * address. The embedded MapView must receive the activity's lifecycle calls, so onCreate,
 * onResume, onPause, onSaveInstanceState and onDestroy each forward to it. A button flips the map
 * between satellite and normal views.
 */
package com.yb.loc.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.TextOptions;
import com.umeng.analytics.MobclickAgent;
import com.yb.loc.R;
import com.yb.loc.model.AvatarInfo;

public class MapActivity extends YBActivity {

    private LinearLayout backButton;
    private TextView titleText;

    private MapView mapView;
    private AMap aMap;
    private TextView mapTypeButton;
	
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        MobclickAgent.onEvent( this, "onCreate");
        
        requestWindowFeature( Window.FEATURE_NO_TITLE);
        setContentView( R.layout.layout_map);
        
        initTitleBar();
        
        initMap( savedInstanceState);
    }

    private void initTitleBar() {
        backButton = findViewById( R.id.btn_left);
        backButton.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick( View v) {
                MapActivity.this.finish();
            }
        });

        titleText = findViewById(R.id.title_name);
        titleText.setText( getString( R.string.title_loc_map));
    }
    
    private void initMap( Bundle savedInstanceState) {
        mapView = findViewById( R.id.loc_map);
        // The map SDK needs mapView.onCreate with the saved state before getMap is used.
        mapView.onCreate( savedInstanceState);

        aMap = mapView.getMap();
        // Starts in satellite view with the zoom buttons hidden.
        aMap.setMapType( AMap.MAP_TYPE_SATELLITE);
        aMap.getUiSettings().setZoomControlsEnabled( false);

        mapTypeButton = findViewById( R.id.tv_map_type_select_map);
        mapTypeButton.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick( View v ) {
                if( aMap != null) {
                    // Only satellite and normal are toggled, so any other map type makes the click
                    // do nothing; after each switch, the button text names the type the next tap
                    // will switch to.
                    int mapType = aMap.getMapType();
                    if( AMap.MAP_TYPE_SATELLITE == mapType) {
                        aMap.setMapType( AMap.MAP_TYPE_NORMAL);
                        mapTypeButton.setText( MapActivity.this.getResources().getString( R.string.text_map_type_satellite));
                    }
                    else if( AMap.MAP_TYPE_NORMAL == mapType) {
                        aMap.setMapType( AMap.MAP_TYPE_SATELLITE);
                        mapTypeButton.setText( MapActivity.this.getResources().getString( R.string.text_map_type_normal));
                    }
                }
            }
        });

        Intent intent = getIntent();
        if( intent != null) {
            // Missing extras default to 0, and a 0 in either coordinate skips the whole marker
            // block, so a point lying exactly on the equator or the prime meridian is not shown.
            double lat = intent.getDoubleExtra( "lat", 0);
            double lng = intent.getDoubleExtra( "lng", 0);
            String address = intent.getStringExtra( "address");
            if( lat != 0 && lng != 0) {
                LatLng center = new LatLng( lat, lng);
                // Zoom 15, tilt 0, bearing 0, with an animated move from wherever the camera
                // starts.
                aMap.animateCamera( CameraUpdateFactory.newCameraPosition( new CameraPosition( center, 15, 0, 0)));
                // clear removes any earlier markers and text, so only this location is drawn.
                aMap.clear();
                AvatarInfo avatarInfo = new AvatarInfo();
                // prepare runs before getIconRes is read; the resulting resource becomes the
                // marker's icon.
                avatarInfo.prepare();
                int icon = avatarInfo.getIconRes();
                MarkerOptions markerOption = new MarkerOptions()
                        .position( center)
                        .icon( BitmapDescriptorFactory.fromResource( icon));

                Marker marker = aMap.addMarker( markerOption);
                marker.setTitle( address);

                // A separate text overlay at the same point keeps the address visible without a
                // tap on the marker.
                aMap.addText( new TextOptions()
                        .position( center)
                        .text( address)
                        .fontSize( 35));
            }
        }
    }

    private void readIntent() {
        getIntent();
    }
    
    @Override
    protected void onNewIntent( Intent intent ) {
        super.onNewIntent( intent);
        setIntent( intent);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onEvent( this, "onPause");
        
        if( mapView != null) {
            // Pauses the map along with the activity.
            mapView.onPause();
        }
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
        MobclickAgent.onEvent( this, "onStop");
    }
    
    @Override  
    protected void onDestroy() {  
        super.onDestroy();
        MobclickAgent.onEvent( this, "onDestroy");
        
        if( mapView != null) {
            mapView.onDestroy();
        }
    }  
          
    @Override  
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        return super.onKeyDown(keyCode, event);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
        MobclickAgent.onEvent( this, "onResume");
		readIntent();
		
		// The map resumes before showPrivacyDialog runs, and that call is made on every resume.
		if( mapView != null) {
		    mapView.onResume();
		}
        showPrivacyDialog();
	}

	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState);
		
        if( mapView != null) {
            // Saves the map's own state into outState so the next onCreate can hand it back to
            // mapView.onCreate.
            mapView.onSaveInstanceState( outState);
        }
	}
	
    @SuppressLint( "NewApi")
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data);
	}
}
