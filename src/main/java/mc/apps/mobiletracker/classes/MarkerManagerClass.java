/*
 * Keeps the markers and lines drawn on the map so they can be found and removed later. Markers are
 * kept by ID, and info-window markers are kept in a separate map. Markers flagged as frames also
 * go into a list that getCameraUpdate() fits the camera to. Milestones are capped at
 * MAX_MILESTONES, polylines are a plain list, and one marker can be held as the track.
 */
package mc.apps.mobiletracker.classes;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MarkerManagerClass {
	private HashMap<String, Marker> _markers;
	private HashMap<String, Marker> _markerInfos;
	private List<Marker> _frames;
	private List<Marker> _mileStones;
	private List<Polyline> _polylines;
	private static final int MAX_MILESTONES = 30;
	private Marker _markerWithPolyline;
	
	public MarkerManagerClass() {
		_markers = new HashMap<String, Marker>();
		_markerInfos = new HashMap<String, Marker>();
		_frames = new ArrayList<Marker>();
		_mileStones = new ArrayList<Marker>();
		_polylines = new ArrayList<Polyline>();
	}
	
	/**
	 * Registering an ID again replaces the map entry, but an earlier frame entry for that ID stays
	 * in the frames list.
	 */
	public void registerMarker(String ID, Marker markerToRegister, boolean isFrame) {
		_markers.put(ID, markerToRegister);
		if (isFrame == true) {
			_frames.add(markerToRegister);
		}
	}
	
	public void removeMarker(String ID) {
		// The frames list is cleaned first, while the ID still finds its marker; for an unknown ID
		// get() returns null and nothing is removed.
		_frames.remove(_markers.get(ID));
		
		_markers.remove(ID);
	}
	
	public Marker getMarker(String ID) {
		return _markers.get(ID);
	}
	
	public void registerMarkerInfo(String ID, Marker InfoWindow) {
		_markerInfos.put(ID, InfoWindow);
	}
	
	public void removeMarkerInfo(String ID) {
		_markerInfos.remove(ID);
	}
	
	public Marker getMarkerInfo(String ID) {
		return _markerInfos.get(ID);
	}
	
	public Collection<Marker> getMarkerValues() {
		return _markers.values();
	}
	
	public Collection<Marker> getMarkerInfoValues() {
		return _markerInfos.values();
	}
	
	/**
	 * Milestones and the track marker are kept here; clearAllMileStones() and setTrack() reset
	 * those.
	 */
	public void clear() {
		_markerInfos.clear();
		_markers.clear();
		_frames.clear();
		_polylines.clear();
	}
	
	public List<Marker> framesList() {
		return _frames;
	}
	
	public int framesListSize() {
		return _frames.size();
	}
	
	public CameraUpdate getCameraUpdate() {
		
		CameraUpdate camera;
		
		// One frame gives a camera centred on that marker; any other count builds bounds over all
		// frames with 100 pixels of padding, and with no frames LatLngBounds.Builder.build()
		// throws IllegalStateException.
		if (_frames.size() != 1) {
			// Set the builder for the bounds
			LatLngBounds.Builder lBoundsBuilder = new LatLngBounds.Builder();
			
			// Load all the markers to be outlined with the map frame
			Iterator<Marker> iterFrames = _frames.iterator();
					
			while(iterFrames.hasNext()) {
				final Marker _marker = iterFrames.next();
				lBoundsBuilder.include(_marker.getPosition());
			}
			camera = CameraUpdateFactory.newLatLngBounds(lBoundsBuilder.build(), 100);
		} else {
			camera = CameraUpdateFactory.newLatLng(_frames.get(0).getPosition()); 
		}
		
		return camera;
	}
	
	/**
	 * The marker is always added; once the list holds more than 30, the oldest is returned but
	 * kept. For example, the 31st add returns the first milestone, and the caller passes it to
	 * removeMileStone() to bring the count back to 30.
	 */
	public Marker addMileStone(final Marker milestone) {
		_mileStones.add(milestone);
		if (_mileStones.size() > MAX_MILESTONES) {
			return _mileStones.get(0);
		} else {
			return null;
		}
	}
	
	public void removeMileStone(final Marker milestone) {
		_mileStones.remove(milestone);
	}
	
	public void clearAllMileStones() {
		_mileStones.clear();
	}
	
	public List<Marker> milestoneList() {
		return _mileStones;
	}
	
	public void addPolyLine(Polyline polyline) {
		_polylines.add(polyline);
	}
	
	public void removePolyLine(Polyline polyline) {
		_polylines.remove(polyline);
	}
	
	public List<Polyline> polylineList() {
		return _polylines;
	}
	
	public void setTrack(Marker m) {
		_markerWithPolyline = m;
	}
	
	public Marker getTrack() {
		return _markerWithPolyline;
	}
	
}
